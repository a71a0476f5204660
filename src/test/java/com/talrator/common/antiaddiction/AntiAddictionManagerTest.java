/*
 * Exercises AntiAddictionManager's playtime and purchase rules. setClock pins the time the manager
 * judges by, GameActivity is opened, and the main looper's clock is moved on so
 * ActivityRunningTimeCounter counts play. Each test sets the age through setUserData after play
 * has begun. It then expects either the time-over dialog, whose positive button must finish the
 * game, or no tracking at all for an adult. The last test walks four ages through the monthly
 * balance and single-payment limits and checks that the spent amount resets a month later.
 */
package com.talrator.common.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.talrator.SdkTestBase;
import com.talrator.common.antiaddiction.AntiAddictionManager.AntiAddictionManagerInstance;
import com.talrator.example.GameActivity;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class AntiAddictionManagerTest extends SdkTestBase {

    // A Tuesday and a Saturday, at the times the settings stand-in is set to report.
    private static final LocalDateTime TUESDAY_10 = new LocalDateTime(2026, 12, 8, 10, 0);
    private static final LocalDateTime SATURDAY_10 = new LocalDateTime(2026, 12, 12, 10, 0);

    /**
     * toDate reads the local time in the default time zone and gives epoch milliseconds.
     * readSettings follows at once, so the new time is read before anything is checked.
     */
    private void setClock(LocalDateTime time) throws Exception {
        standIn("clock", "{\"time\": " + time.toDate().getTime() + "}");
        readSettings();
    }

    @After
    public void realClock() throws Exception {
        standIn("clock", "{\"time\": 0}");
    }

    private static AntiAddictionManagerInstance manager() {
        return AntiAddictionManager.INSTANCE.get();
    }

    private ActivityController<GameActivity> game;

    /**
     * setup() opens the game, then idleFor moves the main looper's clock on by the given time,
     * running any timers due within it. The controller is kept for playOnAndReturn.
     */
    private GameActivity play(Duration time) {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return game.get();
    }

    /** The player plays on, leaves the game and comes back, which starts the timer anew. */
    private void playOnAndReturn(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        game.pause().resume();
    }

    private static void assertTimeOverClosesTheGame(GameActivity game) {
        // The dialog may come after background work, hence the wait; its positive button must
        // leave the game finishing.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void guestPastOneHourGetsTheTimeOverDialogFromTheTimer() throws Exception {
        setClock(TUESDAY_10);
        assertTrue(manager().isGuestMode());
        // Guest mode is expected with no user data set. 61 minutes of looper time passes the
        // one-hour guest limit, and the counter must have counted all of it.
        GameActivity game = play(Duration.ofMinutes(61));
        assertTrue(ActivityRunningTimeCounter.getInstance(null).getRunningTimeMs() >= 61 * 60 * 1000L);
        assertTimeOverClosesTheGame(game);
    }

    @Test
    public void minorPastTheWeekdayLimitGetsTheTimeOverDialog() throws Exception {
        setClock(TUESDAY_10);
        GameActivity game = play(Duration.ofMinutes(30));
        // The age is set after 30 minutes have been played. On a weekday a 15-year-old is left
        // about 30 minutes, within one minute either way, which fits a one-hour weekday limit.
        manager().setUserData(new AntiAddictionManagerInstance.UserData.Builder("李娜", 15).build());
        assertFalse(manager().isWeekend());
        assertEquals(30 * 60 * 1000L, manager().getUserRemainingPlaytime(), 60000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 31 more minutes makes 61 in all, past the hour, and the dialog is expected after the
        // return.
        playOnAndReturn(Duration.ofMinutes(31));
        assertTimeOverClosesTheGame(game);
    }

    @Test
    public void minorGetsThreeHoursAtTheWeekend() throws Exception {
        setClock(SATURDAY_10);
        // 90 minutes before the age is set and 91 after make 181, one minute past the three hours
        // allowed at the weekend.
        GameActivity game = play(Duration.ofMinutes(90));
        manager().setUserData(new AntiAddictionManagerInstance.UserData.Builder("李娜", 15).build());
        assertTrue(manager().isWeekend());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        playOnAndReturn(Duration.ofMinutes(91));
        assertTimeOverClosesTheGame(game);
    }

    @Test
    public void minorAtNightGetsTheTimeOverDialogAtOnce() throws Exception {
        // At 23:00 a minor is expected to count as night time with no playtime left, so the dialog
        // comes without further play.
        setClock(TUESDAY_10.withHourOfDay(23));
        GameActivity game = play(Duration.ofMinutes(1));
        manager().setUserData(new AntiAddictionManagerInstance.UserData.Builder("李娜", 15).build());
        assertTrue(manager().isNightTime());
        assertEquals(0, manager().getUserRemainingPlaytime());
        assertTimeOverClosesTheGame(game);
    }

    @Test
    public void adultIsNotTracked() throws Exception {
        setClock(TUESDAY_10.withHourOfDay(23));
        play(Duration.ofMinutes(1));
        manager().setUserData(new AntiAddictionManagerInstance.UserData.Builder("张伟", 30).build());
        // For an adult the counter must stop: neither five hours of looper time nor a real
        // 1.5-second sleep may change the count.
        long counted = ActivityRunningTimeCounter.getInstance(null).getRunningTimeMs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(counted, ActivityRunningTimeCounter.getInstance(null).getRunningTimeMs());
        assertEquals(Long.MAX_VALUE, manager().getUserRemainingPlaytime());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void purchaseLimitsFollowTheAgeGroupAndResetMonthly() throws Exception {
        setClock(TUESDAY_10);
        // These are parallel arrays. Age 7 may spend nothing, 12 has 200 a month and 50 a payment,
        // 17 has 400 and 100, and 18 has no limit, shown as each type's maximum value.
        int[] ages = {7, 12, 17, 18};
        double[] balances = {0, 200, 400, Double.MAX_VALUE};
        int[] singleLimits = {0, 50, 100, Integer.MAX_VALUE};
        for (int i = 0; i < ages.length; i++) {
            manager().setUserData(new AntiAddictionManagerInstance.UserData.Builder("", ages[i]).build());
            assertEquals(balances[i], manager().getRemainingBalance(), 0);
            assertEquals(singleLimits[i], manager().getUserMaxSinglePaymentAmount());
        }

        manager().setUserData(new AntiAddictionManagerInstance.UserData.Builder("", 12).build());
        // Two purchases at age 12 add up to 80, leaving 200 - 80 = 120 of the month's balance.
        manager().registerPurchase(30);
        manager().registerPurchase(50);
        assertEquals(80, manager().getUserMonthlyPurchaseAmount(), 0);
        assertEquals(120, manager().getRemainingBalance(), 0);

        // Moving the clock on a month must clear the spent amount and restore the full 200.
        setClock(TUESDAY_10.plusMonths(1));
        assertEquals(0, manager().getUserMonthlyPurchaseAmount(), 0);
        assertEquals(200, manager().getRemainingBalance(), 0);
    }
}
