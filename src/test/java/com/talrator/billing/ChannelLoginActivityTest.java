/*
 * Drives ChannelLoginActivity under Robolectric through the outcomes of a channel login. Each test
 * sets the result MiCommplatform will report, builds the activity with start(), and waits with
 * awaitGame for a hand-off to GameActivity or with awaitFailureView for the retry-and-guest
 * screen. After a hand-off, the age, guest flag and limits left in the shared AntiAddictionManager
 * instance are checked. The last test removes the network to show the alert that comes before the
 * login.
 */
package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.talrator.SdkTestBase;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.talrator.example.GameActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChannelLoginActivityTest extends SdkTestBase {

    /**
     * setup() runs create, start and resume, so whatever the activity does on creation has already
     * begun when this returns; later results must be waited for.
     */
    private ChannelLoginActivity start() {
        return Robolectric.buildActivity(ChannelLoginActivity.class).setup().get();
    }

    private static void awaitGame(ChannelLoginActivity activity) {
        // Waits because the game opens only after an asynchronous login; peeking leaves the intent
        // queued, so the next line can take it and check its class.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The login screen must also finish itself once the game is opened.
        assertTrue(activity.isFinishing());
    }

    private static void awaitFailureView(ChannelLoginActivity activity) {
        // A visible retry button marks the end of a failed attempt. The guest button and its
        // explanation must appear with it, and no activity may have been started.
        idleUntil(() -> activity.btnRetry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.btnGuest.getVisibility());
        assertEquals(View.VISIBLE, activity.txtGuestExplanation.getVisibility());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void adultLoginOpensTheGameUntracked() {
        // With no login result set, the account is expected to be an adult: age 30, not a guest,
        // and unlimited playtime reported as Long.MAX_VALUE.
        awaitGame(start());
        AntiAddictionManager.AntiAddictionManagerInstance manager = AntiAddictionManager.INSTANCE.get();
        assertEquals(30, manager.getUserAge());
        assertFalse(manager.isGuestMode());
        assertEquals(Long.MAX_VALUE, manager.getUserRemainingPlaytime());
    }

    @Test
    public void underAgeLoginOpensTheGameWithTheMinorsLimits() {
        // This account with its matching session is expected to come back as 15, which caps a
        // single payment at 50. Playtime is checked only against the weekend limit as an upper
        // bound, because the day of the run is not fixed here.
        MiCommplatform.getInstance().setLoginResult(0, "1000002", "session-1000002");
        awaitGame(start());
        AntiAddictionManager.AntiAddictionManagerInstance manager = AntiAddictionManager.INSTANCE.get();
        assertEquals(15, manager.getUserAge());
        assertEquals(50, manager.getUserMaxSinglePaymentAmount());
        assertTrue(manager.getUserRemainingPlaytime() <= AntiAddictionManager.AntiAddictionManagerInstance.UNDERAGE_TIME_LIMIT_WEEKEND);
    }

    @Test
    public void notIdentifiedOrWrongSessionShowsTheFailureView() {
        // Both an account expected to fail and a known account whose session does not match must
        // end on the failure view; each start() builds a fresh activity.
        MiCommplatform.getInstance().setLoginResult(0, "1000003", "session-1000003");
        awaitFailureView(start());
        MiCommplatform.getInstance().setLoginResult(0, "1000001", "wrong-session");
        awaitFailureView(start());
    }

    @Test
    public void retryAfterAFailedLoginOrValidationLogsInAgain() {
        // One activity goes through three attempts: a login error code, then a session that does
        // not match, each giving the failure view, and finally a matching session that reaches the
        // game.
        MiCommplatform.getInstance().setLoginResult(-102, null, null);
        ChannelLoginActivity activity = start();
        awaitFailureView(activity);
        MiCommplatform.getInstance().setLoginResult(0, "1000001", "wrong-session");
        activity.btnRetry.performClick();
        // The click must hide the retry button at once, before the new attempt ends, so the
        // awaitFailureView below cannot pass on the old view.
        assertEquals(View.GONE, activity.btnRetry.getVisibility());
        awaitFailureView(activity);
        MiCommplatform.getInstance().setLoginResult(0, "1000001", "session-1000001");
        activity.btnRetry.performClick();
        awaitGame(activity);
    }

    @Test
    public void guestButtonSetsGuestModeAndOpensTheGame() {
        MiCommplatform.getInstance().setLoginResult(-12, null, null);
        ChannelLoginActivity activity = start();
        awaitFailureView(activity);
        activity.btnGuest.performClick();
        // Guest mode must already be set by the click itself, before the game has opened.
        assertTrue(AntiAddictionManager.INSTANCE.get().isGuestMode());
        awaitGame(activity);
    }

    @Test
    public void withoutNetworkTheAlertComesBeforeTheLogin() {
        // Clearing the active network info makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChannelLoginActivity activity = start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // No account info shows that the login has not been tried while the alert is up; the
        // positive button then lets it go ahead to the game.
        assertNull(MiCommplatform.getInstance().getMiAccountInfo());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitGame(activity);
    }
}
