/*
 * Drives the biller through whole purchase, payment check and exit flows, using MiCommplatform
 * with scripted login, pay and exit codes, the carrier module, and local HTTP and MQTT servers.
 * Each test opens a GameActivity and collects billing results through a ChinaBillingPayCallback.
 * Every result dialog is dismissed as it appears and its title is recorded. The scripted codes are
 * set before a flow starts, and background work is awaited by repeatedly idling the main looper.
 */
package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.talrator.SdkTestBase;
import com.talrator.advertising.SplashAdActivity;
import com.talrator.common.MySDKApplication;
import com.talrator.example.GameActivity;
import com.talrator.modules.cmcc.CMCCModuleSingleton;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillerTest extends SdkTestBase {

    private final List<BillingResult> results = new CopyOnWriteArrayList<>();
    private final List<String> dialogTitles = new CopyOnWriteArrayList<>();
    private ActivityController<GameActivity> game;
    private AbstractBiller biller;

    @Before
    public void openGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        biller = MySDKApplication.getBiller();
        // Each test starts with the carrier module refusing payment; in the paid flow this shows
        // one payment-failed dialog before the MiCommplatform purchase goes on.
        CMCCModuleSingleton.getModule().setPays(false);
    }

    private PayInfo pay(String billingIndex) {
        // Each purchase gets a fresh order id from the biller; the custom and extra strings are
        // fixed.
        PayInfo payInfo = new PayInfo(game.get(), billingIndex, biller.getOrderId(), "custom-1", "extra-1");
        biller.doBilling(payInfo, new ChinaBillingPayCallback(results::add));
        return payInfo;
    }

    /** Closes each result dialog as a player would, until the game has this many results. */
    private void awaitResults(int count) {
        // Once its positive button is clicked the dialog no longer shows, so each one is recorded
        // and dismissed only once.
        idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialogTitles.add(shadowOf(dialog).getTitle().toString());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return results.size() >= count;
        });
    }

    private static void markPaid(String orderId) throws Exception {
        // Tells the test server the order is paid, so the later confirmation for that order id
        // succeeds.
        standIn("paid", "{\"receipt\": \"" + orderId + "\"}");
    }

    @Test
    public void paidPurchaseGoesThroughTheCarrierXiaomiAndBothConfirmations() throws Exception {
        List<String> published = new CopyOnWriteArrayList<>();
        // A separate MQTT client subscribes to see what the biller publishes about payments.
        MqttClient server = new MqttClient("tcp://mqtt-broker.example:1883", "test-listener", new MemoryPersistence());
        server.connect();
        server.subscribe("payments/xiaomi", (topic, message) -> published.add(new String(message.getPayload(), "UTF-8")));

        // A point without "billing" is refused once the payment has been initialised.
        pay("3");
        awaitResults(1);
        assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(0).getResultCode());
        assertEquals("SDK not initialized", results.get(0).getDesc());

        results.clear();
        dialogTitles.clear();
        String orderId = biller.getOrderId();
        // The order is marked paid before billing so that the server confirmation succeeds.
        markPaid(orderId);
        // Pay code 0 makes MiCommplatform report the payment as done.
        MiCommplatform.getInstance().setPayCode(0);
        PayInfo payInfo = new PayInfo(game.get(), "1", orderId, "custom-1", "extra-1");
        biller.doBilling(payInfo, new ChinaBillingPayCallback(results::add));
        awaitResults(1);
        // The pause and the extra idle give any duplicate result time to arrive, so the size check
        // would catch a second callback.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(BillingResult.BILLING_RESULT_SUCCESS, results.get(0).getResultCode());
        assertSame(payInfo, results.get(0).getPayInfo());
        assertEquals("[支付失败]", dialogTitles.toString());
        // Billing index 1 maps to this product code.
        assertEquals("example.diamonds.60", MiCommplatform.getInstance().getLastBuyInfo().getProductCode());

        // The last message published is the init message for this order, carrying its fee and the
        // manifest's app id.
        JSONObject init = new JSONObject(published.get(published.size() - 1));
        assertEquals(orderId, init.getString("receipt"));
        assertEquals("init", init.getString("message_type"));
        assertEquals("600", init.getJSONObject("payload").getString("total_fee"));
        assertEquals("example-xiaomi-app-id", init.getJSONObject("payload").getString("appid"));
        server.disconnect();
        server.close();

        // The server records the result asynchronously, so its billing_results list is polled
        // until the order id appears; a failed request counts as not yet.
        idleUntil(() -> {
            try {
                return standIn("billing_results", "{}").contains(orderId);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void xiaomiUnpaidOrCancelledEndsInItsResult() throws Exception {
        String orderId = biller.getOrderId();
        // With the default pay code and no paid mark, billing index 2 fails as a payment failure.
        biller.doBilling(new PayInfo(game.get(), "2", orderId, "", ""), new ChinaBillingPayCallback(results::add));
        awaitResults(1);
        assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(0).getResultCode());
        assertEquals("Xiaomi payment failure", results.get(0).getDesc());

        // Code -18004 ends in a cancelled result even though the order is marked paid.
        MiCommplatform.getInstance().setPayCode(-18004);
        orderId = biller.getOrderId();
        markPaid(orderId);
        biller.doBilling(new PayInfo(game.get(), "2", orderId, "", ""), new ChinaBillingPayCallback(results::add));
        awaitResults(2);
        assertEquals(BillingResult.BILLING_RESULT_CANCELLED, results.get(1).getResultCode());
    }

    @Test
    public void loginCancelledOrUnknownBillingIndexEndsInItsResult() {
        // Login code -12 ends the purchase as cancelled before any payment.
        MiCommplatform.getInstance().setLoginResult(-12, null, null);
        pay("1");
        awaitResults(1);
        assertEquals(BillingResult.BILLING_RESULT_CANCELLED, results.get(0).getResultCode());
        assertEquals("Xiaomi: Login cancelled.", results.get(0).getDesc());

        // A successful login is restored, so the next failure comes from the unknown billing index
        // 99.
        MiCommplatform.getInstance().setLoginResult(0, MiCommplatform.STAND_IN_UID, MiCommplatform.STAND_IN_SESSION);
        pay("99");
        awaitResults(2);
        assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(1).getResultCode());
    }

    @Test
    public void unconfirmedPaymentTimesOut() {
        MiCommplatform.getInstance().setPayCode(0);
        // Paid on the device but never marked paid on the server, the confirmation wait ends in a
        // timeout.
        pay("1");
        awaitResults(1);
        assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(0).getResultCode());
        assertEquals("timeout", results.get(0).getDesc());
    }

    @Test
    public void serverAnswerOtherThanSuccessFailsThePayment() {
        MiCommplatform.getInstance().setPayCode(-18006);
        pay("1");
        awaitResults(1);
        assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(0).getResultCode());
        // The failure text begins with a fixed prefix, so only its start is compared.
        assertTrue(results.get(0).getDesc().startsWith("TalraTor server did not confirm payment"));
    }

    @Test
    public void uncompletedPaymentCheckReportsPerLaunchResultValue() throws Exception {
        String paid = biller.getOrderId();
        markPaid(paid);
        // The last argument decides how an unpaid order is reported: true gives a failure, false
        // gives no result.
        biller.checkUncompletedPayment(new PayInfo(game.get(), "1", paid, "", ""), new ChinaBillingPayCallback(results::add), false);
        awaitResults(1);
        assertEquals(BillingResult.BILLING_RESULT_SUCCESS, results.get(0).getResultCode());

        biller.checkUncompletedPayment(new PayInfo(game.get(), "1", biller.getOrderId(), "", ""), new ChinaBillingPayCallback(results::add), true);
        awaitResults(2);
        assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(1).getResultCode());

        biller.checkUncompletedPayment(new PayInfo(game.get(), "1", biller.getOrderId(), "", ""), new ChinaBillingPayCallback(results::add), false);
        // Still finding two results after the wait shows that the false case reports nothing.
        Thread.sleep(1500);
        awaitResults(2);
        assertEquals(2, results.size());
    }

    private final List<String> exits = new CopyOnWriteArrayList<>();

    /**
     * Records which exit callback ran, in order.
     */
    private final TalraTorExitCallback exitCallback = new TalraTorExitCallback() {
        @Override
        public void launchOnConfirmExit() {
            exits.add("confirm");
        }

        @Override
        public void launchOnCancelExit() {
            exits.add("cancel");
        }
    };

    @Test
    public void exitGoesThroughXiaomiWhenLoggedIn() {
        // Logging in first gives the biller an account, so exit goes through MiCommplatform with
        // the scripted exit code.
        MiCommplatform.getInstance().miLogin(game.get(), (code, account) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // Exit code 10002 maps to cancel and keeps the activity open; 10001 maps to confirm and
        // finishes it.
        MiCommplatform.getInstance().setExitCode(10002);
        biller.exit(game.get(), exitCallback);
        idleUntil(() -> exits.size() == 1);
        assertEquals("cancel", exits.get(0));
        assertFalse(game.get().isFinishing());

        MiCommplatform.getInstance().setExitCode(10001);
        biller.exit(game.get(), exitCallback);
        idleUntil(() -> exits.size() == 2);
        assertEquals("confirm", exits.get(1));
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void exitWithoutXiaomiAccountShowsTheSdksDialog() {
        biller.exit(game.get(), exitCallback);
        // Without a login the SDK shows its own dialog: the negative button cancels, the positive
        // one confirms and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", exits.toString());

        biller.exit(game.get(), exitCallback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel, confirm]", exits.toString());
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void channelStartInitialisesXiaomiAndTheCarrierModule() {
        // The application start has already configured MiCommplatform with the manifest's id, key
        // and horizontal orientation, and started the carrier module.
        assertEquals("example-xiaomi-app-id", MiCommplatform.getInstance().getMiAppInfo().getAppId());
        assertEquals("example-xiaomi-app-key", MiCommplatform.getInstance().getMiAppInfo().getAppKey());
        assertEquals(ScreenOrientation.horizontal, MiCommplatform.getInstance().getMiAppInfo().getOrientation());
        assertTrue(MiCommplatform.isNeedCheckPayment());
        assertSame(app, CMCCModuleSingleton.getModule().getStartedApplication());

        assertSame(game.get(), MiCommplatform.getInstance().getMainActivity());
        // Opening a splash screen does not replace the main activity, and destroying the game
        // clears it.
        Robolectric.buildActivity(SplashAdActivity.class).setup();
        assertSame(game.get(), MiCommplatform.getInstance().getMainActivity());
        game.destroy();
        assertNull(MiCommplatform.getInstance().getMainActivity());

        // With the old-app flag set, a new Biller's start turns off the payment check; the check
        // is switched back on afterwards because the flag is static.
        setMetaData("XIAOMI_OLD_APP", "true");
        new Biller().onApplicationCreate(app);
        assertFalse(MiCommplatform.isNeedCheckPayment());
        MiCommplatform.setNeedCheckPayment(true);
    }
}
