/*
 * Tests the daily reward streak. Rows written straight into the session event table act as past
 * sessions, then a RewardSystem is built and its streak day, amounts and given flag are checked
 * against reward settings from the server or from shared preferences. Each database helper opens
 * its own handle and closes it.
 */
package com.talrator.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talrator.SdkTestBase;
import com.talrator.common.db.SessionEventDbHelper;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RewardSystemTest extends SdkTestBase {

    /**
     * One day in milliseconds; the long suffix makes the product, and later day * DAY, long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** session_start rows this many days ago; the start itself has written today's. */
    private void sessionsDaysAgo(int... days) {
        SQLiteDatabase db = new SessionEventDbHelper(app).getWritableDatabase();
        for (int day : days) {
            ContentValues values = new ContentValues();
            // Each row is dated that many whole days before now, so 2 means 48 hours earlier.
            values.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - day * DAY)));
            values.put("type", "session_start");
            db.insert("session_event", null, values);
        }
        db.close();
    }

    private long rewardsGivenRows() {
        SQLiteDatabase db = new SessionEventDbHelper(app).getReadableDatabase();
        // Counts the daily_reward_given rows, which shows how many times a grant was recorded.
        long rows = DatabaseUtils.queryNumEntries(db, "session_event", "type=?", new String[]{"daily_reward_given"});
        db.close();
        return rows;
    }

    private RewardSystem rewardSystemWithServerReply(String game) {
        SharedPreferences prefs = app.getSharedPreferences("com.talrator." + game, Context.MODE_PRIVATE);
        // Clearing the game's preferences first means the contains("rewards") wait can only pass
        // once a new server reply has been saved.
        prefs.edit().clear().commit();
        RewardSystem rewards = new RewardSystem(app);
        idleUntil(() -> prefs.contains("rewards"));
        return rewards;
    }

    @Test
    public void dailyRewardFollowsTheStreakWithTheServersSettings() {
        sessionsDaysAgo(1, 2, 5);
        RewardSystem rewards = rewardSystemWithServerReply("example_game");
        assertTrue(rewards.isDailyRewardEnabled());
        // Rows from 1 and 2 days ago plus today make a three-day run; the gap cuts off the row
        // from 5 days ago.
        assertEquals(3, rewards.getConsecutiveDay());
        // A grant is allowed only for the current streak day, here 3.
        assertFalse(rewards.canGiveDailyReward(2));
        assertTrue(rewards.canGiveDailyReward(3));
        assertEquals(300, rewards.getDailyReward());
        assertEquals(400, rewards.getNextDayReward());

        rewards.setDailyRewardGiven();
        // The second call writes no further row.
        rewards.setDailyRewardGiven();
        assertEquals(1, rewardsGivenRows());
        assertFalse(rewards.canGiveDailyReward(3));
        assertEquals(0, rewards.getDailyReward());

        // Before any server reply a new RewardSystem works from the settings kept in preferences.
        RewardSystem offline = new RewardSystem(app);
        // Built without waiting for a reply, it already reports the stored settings and that
        // today's grant was given.
        assertTrue(offline.isDailyRewardEnabled());
        assertEquals(3, offline.getConsecutiveDay());
        assertFalse(offline.canGiveDailyReward(3));
        assertEquals(300, offline.getRewardForDay(3).getAmount());
    }

    @Test
    public void endlessCycleStartsAgainAfterItsLastDay() {
        sessionsDaysAgo(1, 2, 3, 4, 5);
        RewardSystem rewards = rewardSystemWithServerReply("example_game");
        // Five past days plus today give day 6 of the server's cycle, worth 600.
        assertEquals(6, rewards.getConsecutiveDay());
        assertEquals(600, rewards.getDailyReward());

        sessionsDaysAgo(6);
        rewards = rewardSystemWithServerReply("example_game");
        assertEquals(7, rewards.getConsecutiveDay());
        // Day 7 is worth 5 and the next day 100, and a run of eight days counts as day 1 again.
        assertEquals(5, rewards.getDailyReward());
        assertEquals(100, rewards.getNextDayReward());

        sessionsDaysAgo(7);
        rewards = rewardSystemWithServerReply("example_game");
        assertEquals(1, rewards.getConsecutiveDay());
    }

    @Test
    public void replyWithoutARoundTypeGivesOneRound() {
        // An app id whose server reply has no round type.
        setMetaData("com_talrator_app_id", "plain_game");
        sessionsDaysAgo(1);
        RewardSystem rewards = rewardSystemWithServerReply("plain_game");
        assertTrue(rewards.isDailyRewardEnabled());
        assertEquals(20, rewards.getDailyReward());
        // The next-day reward is 0, so the single round has no day after day 2.
        assertEquals(0, rewards.getNextDayReward());
    }

    @Test
    public void oneRoundCountsEveryDayPlayedWhenGapsAreAllowedAndThenEnds() {
        // A game that the reward server does not know keeps the settings in its preferences.
        setMetaData("com_talrator_app_id", "other_game");
        app.getSharedPreferences("com.talrator.other_game", Context.MODE_PRIVATE).edit().putString("rewards",
                "{\"reward_cycle\": 3, \"round_type\": \"0\", \"uses_day_0\": false, \"consecutive_days\": false, \"rewards\": ["
                        + "{\"type\": 0, \"amount\": 0}, {\"type\": 0, \"amount\": 10}, {\"type\": 0, \"amount\": 20}, {\"type\": 0, \"amount\": 30}]}").commit();
        // Gaps are allowed here, so today plus two days ago gives day 2, worth 20 from the stored
        // list.
        sessionsDaysAgo(2);
        RewardSystem rewards = new RewardSystem(app);
        assertTrue(rewards.isDailyRewardEnabled());
        assertEquals(2, rewards.getConsecutiveDay());
        assertEquals(20, rewards.getDailyReward());

        // Adding a session five days ago makes three days played, the last day of the 3-day cycle,
        // worth 30.
        sessionsDaysAgo(5);
        rewards = new RewardSystem(app);
        assertTrue(rewards.isDailyRewardEnabled());
        assertEquals(3, rewards.getConsecutiveDay());
        assertEquals(30, rewards.getDailyReward());

        // The round is used up: no reward for any day.
        sessionsDaysAgo(9);
        rewards = new RewardSystem(app);
        assertTrue(rewards.isDailyRewardEnabled());
        assertEquals(-1, rewards.getRewardForDay(rewards.getConsecutiveDay()).type);
        assertEquals(0, rewards.getDailyReward());

        // Even later days keep the round closed and refuse any grant.
        sessionsDaysAgo(12);
        rewards = new RewardSystem(app);
        assertTrue(rewards.isDailyRewardEnabled());
        assertFalse(rewards.canGiveDailyReward(rewards.getConsecutiveDay()));
    }
}
