/*
 * Checks how ChinaBillingPayCallback passes a billing result to its listeners. It uses the
 * constructor's listener plus two added ones, one of which repeats the first, so the expected
 * lists also show that a listener registered twice is notified once. A success notifies at once
 * and is recorded under billing_results. A cancel or failure first shows a localised dialog and
 * notifies only on dismissal, unless the manifest flag says the game shows its own dialog.
 */
package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.talrator.SdkTestBase;
import com.talrator.example.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChinaBillingPayCallbackTest extends SdkTestBase {

    private final List<String> notified = new CopyOnWriteArrayList<>();
    private ChinaBillingPayCallback callback;
    private PayInfo payInfo;

    @Before
    public void openGame() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A nanoTime suffix gives each test its own order id, so the billing_results check cannot
        // match an order logged by an earlier test.
        payInfo = new PayInfo(game, "1", "order-" + System.nanoTime(), "custom-1", "extra-1");
        IChinaBillingListener first = result -> notified.add("first:" + result.getResultCode());
        callback = new ChinaBillingPayCallback(first);
        callback.addListener(result -> notified.add("second:" + result.getResultCode()));
        callback.addListener(first);
    }

    @Test
    public void successNotifiesEveryListenerOnceInOrderAndIsLogged() {
        callback.launchResultReceived(new BillingResult(payInfo, BillingResult.BILLING_RESULT_SUCCESS, "ok"));
        // Idling the main looper runs any posted notification before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first:1, second:1]", notified.toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The log entry may be written after the listeners are told, so this waits; an exception
        // while reading counts as not yet logged.
        idleUntil(() -> {
            try {
                return standIn("billing_results", "{}").contains(payInfo.getOrderID());
            } catch (Exception e) {
                return false;
            }
        });
    }

    private void assertDialogThenNotified(int resultCode, String title, String body) {
        callback.launchResultReceived(new BillingResult(payInfo, resultCode, ""));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Every message is the given body followed by the same help sentence naming the game id.
        assertEquals(body + " 如需帮助, 请联系客服并提供游戏编号 example_game。", shadowOf(dialog).getMessage().toString());
        // No listener may be told anything while the dialog is still open.
        assertTrue(notified.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first:" + resultCode + ", second:" + resultCode + "]", notified.toString());
        // Cleared so that the second call of this helper in the same test starts from an empty
        // list.
        notified.clear();
    }

    @Test
    public void cancelAndFailureShowTheLocalisedDialogAndNotifyOnDismiss() {
        assertDialogThenNotified(BillingResult.BILLING_RESULT_CANCELLED, "支付已取消", "您已取消支付。");
        assertDialogThenNotified(BillingResult.BILLING_RESULT_UNABLE_TO_VALIDATE, "支付失败", "支付没有成功, 请稍后再试。");
    }

    @Test
    public void gameShowingItsOwnDialogGetsTheFailureStraightAway() {
        // With this meta-data set to true, failure code 2 reaches both listeners straight away and
        // no dialog is made.
        setMetaData("com_talrator_game_shows_payment_failure_dialog", "true");
        callback.launchResultReceived(new BillingResult(payInfo, BillingResult.BILLING_RESULT_FAILED, "no"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[first:2, second:2]", notified.toString());
    }
}
