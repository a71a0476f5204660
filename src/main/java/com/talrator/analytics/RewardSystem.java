/*
 * Decides whether a daily login reward can be handed out today and which reward applies. It uses a
 * reward table kept in SharedPreferences and refreshed from a server, plus session and hand-out
 * events stored in the session_event SQLite table. The constructor loads the stored table and
 * starts a background POST. When that finishes, onPostExecute stores any new table and runs init,
 * which reads the database to set the streak, the reward day and whether today's reward was
 * already given. isDailyRewardEnabled also runs init while no server table has arrived, and
 * callers record a hand-out with setDailyRewardGiven.
 */
package com.talrator.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.common.db.AnalyticsContract;
import com.talrator.common.db.SessionEventDbHelper;
import com.talrator.common.net.HttpCaller2;
import com.talrator.common.net.HttpResponse;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RewardSystem
{
    /**
     * Gson maps the JSON round_type value "0" to One and "1" to Infinite; One stops rewards once
     * the streak reaches the cycle length, Infinite keeps serving days from the table.
     */
    public enum RewardCycleRounds
    {
        @SerializedName("0") One,
        @SerializedName("1") Infinite
    }

    /**
     * Gson model for the reward settings JSON whose field names are the JSON keys; the same shape
     * is written back to SharedPreferences.
     */
    private class DailyRewardData
    {
        int reward_cycle;
        Reward[] rewards;
        RewardCycleRounds round_type;

        //whether day 0 is counted in the reward cycle
        boolean uses_day_0;
        //whether a missed day breaks the streak
        boolean consecutive_days;
    }

    private Context context;
    private SessionEventDbHelper dbHelper;

    private RewardCycleRounds rounds = RewardCycleRounds.One; //by default

    /**
     * Number of day-to-day steps linking session_start events, rebuilt from the database by
     * getConsecutiveDayData.
     */
    private int consecutiveDay = 0;
    /**
     * Position within the reward cycle derived from consecutiveDay in init; callers match against
     * this value.
     */
    private int rewardDay = 0;

    /**
     * Starts true so no reward is offered until readDailyRewardData finds no hand-out for the
     * current calendar day.
     */
    private boolean todaysRewardIsGiven = true;

    /**
     * Set once a server table with a rewards array has been applied; until then
     * isDailyRewardEnabled re-runs init on each call.
     */
    private boolean rewardsJsonReceived = false;
    private boolean rewardsReadFromPrefs = false;

    private String rewardsKey = "rewards";

    //defaults for settings
    private int rewardCycle = -1;

    private SparseArray<Reward> rewardMap = new SparseArray<>();

    private boolean usesDay0 = false;
    private boolean daysHaveToBeConsecutive = true;

    /**
     * Stored settings load first so checks have data before the network answers; the request is
     * asynchronous, so init only runs later.
     */
    public RewardSystem(Context context)
    {
        this.context = context;
        dbHelper = new SessionEventDbHelper(context);

        readDailyRewardSettingsFromPhone();
        RewardsGetter rewardsGetter = new RewardsGetter();
        rewardsGetter.execute(Settings.Instance.getDailyRewardJSON(), Settings.Instance.getDailyRewardURL());
    }

    /**
     * Returns the reward day within the cycle as set by init, not the raw streak count held in
     * consecutiveDay.
     */
    public int getConsecutiveDay()
    {
        return rewardDay;
    }

    /**
     * True only when the caller asks for the current reward day, a single-round cycle is not used
     * up and no hand-out is recorded for today; before init clears the flag it returns false.
     */
    public boolean canGiveDailyReward(int rewardDayToGive)
    {
        if (rewardDay != rewardDayToGive) return false;
        if (rounds.equals(RewardCycleRounds.One))
        {
            Log.i("MySDK_Reward_System", "We have single round rewards.");
            // The same test as in getRewardForDay, so no reward is allowed that it reports as used
            // up.
            if (consecutiveDay >= rewardCycle)
            {
                Log.i("MySDK_Reward_System", "All rewards have already been given.");
                return false;
            }
        }
        return !todaysRewardIsGiven;
    }

    /**
     * The flag guard keeps repeated calls on one instance from inserting a second
     * daily_reward_given row.
     */
    public void setDailyRewardGiven()
    {
        if (!todaysRewardIsGiven)
        {
            todaysRewardIsGiven = true;
            Date givenDate = new Date();
            // Same pattern readDailyRewardData parses; being zero-padded and year first, it also
            // lets the date_time DESC ordering sort chronologically.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            saveDailyRewardGivenToDB(dateFormat.format(givenDate));
        }
    }

    /**
     * Until the server table arrives, each call reloads stored settings if not yet read and
     * re-runs init; enabled means at least one reward is configured.
     */
    public boolean isDailyRewardEnabled()
    {
        if (!rewardsJsonReceived)
        {
            if (!rewardsReadFromPrefs) readDailyRewardSettingsFromPhone();
            init();
        }

        return (rewardMap != null && rewardMap.size() > 0);
    }

    /**
     * Gives 0 when today's reward is already recorded or no reward is mapped to the current reward
     * day.
     */
    @Deprecated
    public int getDailyReward()
    {
        if (todaysRewardIsGiven) return 0;
        Reward reward = getRewardForDay(rewardDay);
        return reward != null ? reward.getAmount() : 0;
    }

    @Deprecated
    public int getNextDayReward()
    {
        int tomorrowDay = rewardDay + 1;
        // Wraps only in Infinite mode: with a cycle of 7 and reward day 7, tomorrow becomes day 1;
        // in One mode day 8 is looked up unchanged.
        if(tomorrowDay > rewardCycle && rounds == RewardCycleRounds.Infinite)
        {
            tomorrowDay = 1;
        }

        Log.i("MySDK_Reward_System", "Going to check tomorrows reward.");
        Reward reward = getRewardForDay(tomorrowDay);
        return reward != null ? reward.getAmount() : 0;
    }

    /**
     * Get a reward object for the specified day. The object will either contain the correct amount of reward or will have
     * this invalid value: -1.
     */
    public Reward getRewardForDay(int day)
    {
        // The exhaustion test uses the streak, not the day argument, so once consecutiveDay
        // reaches rewardCycle every day returns the -1 marker.
        if (rounds.equals(RewardCycleRounds.One))
        {
            Log.i("MySDK_Reward_System", "We have single round rewards.");
            if (consecutiveDay >= rewardCycle)
            {
                Log.i("MySDK_Reward_System", "All rewards have already been given.");
                return new Reward(-1, 0);
            }
            else
            {
                // SparseArray.get returns null for a day with no entry, so callers can see null as
                // well as the marker.
                return rewardMap.get(day);
            }
        }
        else if (rounds.equals(RewardCycleRounds.Infinite))
        {
            Log.i("MySDK_Reward_System", "We have infinite rewards.");
            return rewardMap.get(day);
        }
        else
        {
            return new Reward(-1, 0);
        }
    }

    /**
     * Needs a non-empty reward table; with none it returns before touching the database, leaving
     * todaysRewardIsGiven true. Separate try blocks let the streak and reward day be computed even
     * when reading the hand-out history fails.
     */
    private void init()
    {
        if (rewardMap == null || rewardMap.size() == 0)
        {
            Log.i("MySDK_Reward_System", "No reward data found.");
            return;
        }

        try
        {
            readDailyRewardData();
        }
        catch (Exception e)
        {
            Log.e("MySDK_Reward_System", "Exception in initializing Daily Reward Data. " + e.getMessage());
            e.printStackTrace();
            ExceptionHandler.HandleException(RewardSystem.class.getName(), "init()", e, false);
        }

        try
        {
            getConsecutiveDayData();
            // A negative cycle (the -1 default) means no wrap-around, and a cycle of 0 pins every
            // day to reward day 0.
            if (rewardCycle < 0) //no cycle, reward day follows the streak
            {
                rewardDay = consecutiveDay;
            }
            else if (rewardCycle == 0)
            {
                rewardDay = 0;
            }
            else
            {
                // Maps the streak onto days 1..cycle, or 0..cycle with usesDay0. With cycle 7 and
                // offset 1: streak 0 gives day 1, streak 6 gives 7 % 7 == 0 so day 7, streak 9
                // gives 10 - 1*7 = 3. With offset 0, day 0 occurs only at streak 0, since later
                // exact multiples map to day 7.
                int offset = 1; //day 0 not counted unless usesDay0
                if (usesDay0) offset = 0;

                if (consecutiveDay == 0) rewardDay = offset;
                else
                {
                    if ((consecutiveDay + offset) % rewardCycle == 0)
                        rewardDay = rewardCycle;
                    else
                    {
                        int fullCycles = (consecutiveDay + offset) / rewardCycle;
                        rewardDay = (consecutiveDay + offset) - (fullCycles * rewardCycle);
                    }
                }
            }
            Log.i("MySDK_Reward_System", "Consecutive day is " + consecutiveDay + ". Reward Cycle is " + rewardCycle + ". Reward Day is " + rewardDay + ".");
        }
        catch (Exception e)
        {
            Log.e("MySDK_Reward_System", "Exception in initializing Consecutive Day Data. " + e.getMessage());
            e.printStackTrace();
            ExceptionHandler.HandleException(RewardSystem.class.getName(), "init()", e, false);
        }
    }

    private void initHardCodedSettings()
    {
        String appId = Settings.Instance.getAppID().toLowerCase();
        if ("hcrc".equals(appId))
        {
            rewardCycle = 7;
            usesDay0 = false;
            daysHaveToBeConsecutive = false;

            int[] rewardAmounts = { 500, 5000, 20000, 30000, 50000, 70000, 90000, 120000 };

            for (int day = 0; day < rewardAmounts.length; day++)
            {
                Reward reward = new Reward(0, rewardAmounts[day]);
                rewardMap.put(day, reward);
            }
        }
    }

    /**
     * Looks only at the newest daily_reward_given row; with no rows today's reward is open. It
     * only ever clears todaysRewardIsGiven, so a row dated today or later leaves the flag as it
     * was.
     */
    private void readDailyRewardData() throws ParseException
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String table = "session_event";
        String[] projection = {"date_time"};
        String selection = "type=?";
        String[] selectionArgs = new String[]
        {
            "daily_reward_given"
        };
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, "date_time DESC");
        if (cursor == null || cursor.getCount() == 0)
        {
            todaysRewardIsGiven = false;
            if (cursor != null) cursor.close();
            db.close();
            return;
        }

        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndexOrThrow("date_time");
        String lastDateTimeFromDB = cursor.getString(columnIndex);
        // A null or empty date_time leaves the flag unchanged; a string in another format makes
        // parse throw, which init catches and reports.
        if (lastDateTimeFromDB != null && lastDateTimeFromDB.length() > 0)
        {
            Calendar lastCal = Calendar.getInstance();
            Calendar todayCal = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date lastDate = format.parse(lastDateTimeFromDB);
            lastCal.setTime(lastDate);
            todayCal.setTime(new Date());

            // Compares calendar year and day of year in the device time zone, so a hand-out at
            // 23:59 leaves the reward open again at 00:00.
            if (lastCal.get(Calendar.YEAR) < todayCal.get(Calendar.YEAR))
            {
                todaysRewardIsGiven = false;
                Log.i("MySDK_Reward_System", "Todays reward has not been given based on year.");
            }
            else if (lastCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) && lastCal.get(Calendar.DAY_OF_YEAR) < todayCal.get(Calendar.DAY_OF_YEAR))
            {
                todaysRewardIsGiven = false;
                Log.i("MySDK_Reward_System", "Todays reward has not been given based on same year && day of year.");
            }
            else
            {
                Log.i("MySDK_Reward_System", "Todays reward has been given.");
            }
        }

        cursor.close();
        db.close();
    }

    /**
     * Walks session_start rows newest to oldest, comparing each with the previous newer row. With
     * daysHaveToBeConsecutive, sessions on the 12th, 11th, 11th and 9th give 1 for 12/11 and
     * nothing for the repeated 11th, and the gap to the 9th stops the count at 1. Without the rule
     * the gap adds one, giving 2. Sessions all on one day give 0.
     */
    private void getConsecutiveDayData() throws ParseException
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String table = "session_event";
        String[] projection =
        {
            "date_time"
        };
        String selection = "type=?";
        String[] selectionArgs = new String[]
        {
            "session_start"
        };
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, "date_time DESC");
        // A null cursor returns before the reset below, so the previous count is kept.
        if (cursor == null) return;

        //the streak is recounted from the database on every call
        consecutiveDay = 0;
        String lastDateTimeFromDB = null;
        while (cursor.moveToNext())
        {
            int columnIndex = cursor.getColumnIndexOrThrow("date_time");
            String currentDateTimeFromDB = cursor.getString(columnIndex);
            if (lastDateTimeFromDB != null)
            {
                Log.i("MySDK_Reward_System", "Current day: '" + currentDateTimeFromDB + "', Last Day: '" + lastDateTimeFromDB + "'");
                Calendar previousDay = Calendar.getInstance();
                Calendar currentDay = Calendar.getInstance();

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date previousDate = format.parse(lastDateTimeFromDB);
                Date currentDate = format.parse(currentDateTimeFromDB);

                previousDay.setTime(previousDate);
                currentDay.setTime(currentDate);
                if (areConsecutiveDays(previousDay, currentDay))
                {
                    consecutiveDay++;
                    Log.i("MySDK_Reward_System", "Found consecutive days. " + lastDateTimeFromDB + " & " + currentDateTimeFromDB + ". Consecutive Days total: " + consecutiveDay);
                }
                else if (previousDay.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR) && previousDay.get(Calendar.DAY_OF_YEAR) == currentDay.get(Calendar.DAY_OF_YEAR))
                {
                    Log.i("MySDK_Reward_System", "Days have same date. Continue loop. " + lastDateTimeFromDB + " & " + currentDateTimeFromDB + ". Consecutive Days total: " + consecutiveDay);
                }
                else
                {
                    if (daysHaveToBeConsecutive)
                    {
                        Log.i("MySDK_Reward_System", "Not consecutive days. Breaking out. " + lastDateTimeFromDB + " & " + currentDateTimeFromDB + ". Consecutive Days total: " + consecutiveDay);
                        break;
                    }
                    else
                    {
                        //consecutive days are not needed
                        consecutiveDay++;
                        Log.i("MySDK_Reward_System", "Not consecutive days but continue counting. Consecutive Days total: " + consecutiveDay);
                    }
                }
            }
            lastDateTimeFromDB = currentDateTimeFromDB;
        }

        cursor.close();
        db.close();
    }

    /**
     * Swaps so first is the earlier instant, then accepts neighbouring calendar dates whatever the
     * time of day, including 31 December to 1 January; two moments on the same date return false.
     */
    private boolean areConsecutiveDays(Calendar first, Calendar second)
    {
        if (!first.before(second))
        {
            Calendar temp = first;
            first = second;
            second = temp;
        }
        if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR))
        {
            if (first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR) - 1)
            {
                return true;
            }
        }
        else if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR) - 1)
        {
            if (second.get(Calendar.DAY_OF_YEAR) == 1 && first.get(Calendar.MONTH) == Calendar.DECEMBER &&
                first.get(Calendar.DATE) == 31)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a hand-out as a session_event row tagged with the current session id, which
     * readDailyRewardData later finds by its type.
     */
    private void saveDailyRewardGivenToDB(String dateTime)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date_time", dateTime);
        values.put("is_sent", "false");
        values.put("session_id", AnalyticsContract.SESSION_ID);
        values.put("type", "daily_reward_given");
        long record = db.insert("session_event", "null", values);
        Log.i("MySDK_Reward_System", "Record " + record + " OK.");
    }

    /**
     * Reads the table saved by saveDailyRewardSettingsToPhone from a preferences file named after
     * the app id; with nothing stored, fields keep their defaults and rewardsReadFromPrefs stays
     * false.
     */
    private void readDailyRewardSettingsFromPhone()
    {
        SharedPreferences preferences = context.getSharedPreferences("com.talrator." + Settings.Instance.getAppID(), Context.MODE_PRIVATE);
        String json = preferences.getString(rewardsKey, null);
        if (json == null)
        {
            Log.i("MySDK_Reward_System", "RewardSystem JSON data not found.");
            return;
        }

        DailyRewardData rewardSettings = new Gson().fromJson(json, DailyRewardData.class);
        setSettings(rewardSettings);
        rewardsReadFromPrefs = true;
    }

    /**
     * Persists the active settings so the next launch has a table before the server answers;
     * commit writes synchronously on the calling thread.
     */
    private void saveDailyRewardSettingsToPhone()
    {
        DailyRewardData data = getSettings();

        Type type = new TypeToken<DailyRewardData>()
        {
        }.getType();
        String json = new Gson().toJson(data, type);
        SharedPreferences preferences = context.getSharedPreferences("com.talrator." + Settings.Instance.getAppID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(rewardsKey, json);
        editor.commit();
    }

    /**
     * SparseArray.valueAt walks keys in ascending order, and setSettings uses keys 0..n-1, so each
     * reward returns to its original array index.
     */
    private DailyRewardData getSettings()
    {
        DailyRewardData settings = new DailyRewardData();
        ArrayList<Reward> rewardList = new ArrayList<Reward>();
        for(int i = 0; i < rewardMap.size(); i++)
        {
            rewardList.add(rewardMap.valueAt(i));
        }
        settings.rewards = rewardList.toArray(new Reward[] {});
        settings.reward_cycle = rewardCycle;
        settings.round_type = rounds;
        settings.uses_day_0 = usesDay0;
        settings.consecutive_days = daysHaveToBeConsecutive;

        return settings;
    }

    private void setSettings(DailyRewardData settings)
    {
        // Rewards are keyed by their array index, so the first JSON entry is day 0. The earlier
        // rewards are dropped first, so no day past the new list keeps an old reward.
        rewardMap.clear();
        for(int i = 0; i < settings.rewards.length; i++)
        {
            rewardMap.put(i, settings.rewards[i]);
        }
        rewardCycle = settings.reward_cycle;
        // A missing or unknown round_type gives the default single round.
        rounds = settings.round_type != null ? settings.round_type : RewardCycleRounds.One;
        usesDay0 = settings.uses_day_0;
        daysHaveToBeConsecutive = settings.consecutive_days;
    }

    /**
     * Posts the request JSON to the reward URL off the main thread; onPostExecute then runs on the
     * main thread and is the only place a server table replaces the stored one.
     */
    public class RewardsGetter extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String responseString = null;
            try
            {
                String json = params[0];
                String url = params[1];
                Log.i("MySDK_Reward_System", "RewardSystem json: " + json);
                Log.i("MySDK_Reward_System", "RewardSystem uri: " + url);

                HttpResponse response = HttpCaller2.getInstance(url, json, HttpCaller2.RequestMethod.POST).makeRequest();

                BufferedReader reader = new BufferedReader(new StringReader(response.getResponseBody()));
                StringBuilder jsonString = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    jsonString.append(line + "\n");
                }

                // Any failure above leaves responseString null, which onPostExecute treats as no
                // update.
                responseString = jsonString.toString().trim();

                Log.i("MySDK_Reward_System", "RewardSystem JSON received from server: " + responseString);
            }
            catch (Exception e)
            {
                Log.e("MySDK_Reward_System", "FAILURE receiving RewardSystem JSON!");
                ExceptionHandler.HandleException(RewardsGetter.class.getName(), "doInBackground", e, true);
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A null result or an empty JSON array skips the update but still reaches init, so the
            // stored table is used.
            if (result != null && !result.equals("[]"))
            {
                DailyRewardData rewardSettings = null;
                try
                {
                    rewardSettings = new Gson().fromJson(result, DailyRewardData.class);
                }
                catch (Exception ex)
                {
                    Log.e("MySDK_Reward_System", "Failed to parse reward JSON.");
                }

                // A parse failure or a body without a rewards array keeps the current settings and
                // leaves rewardsJsonReceived false.
                if (rewardSettings != null && rewardSettings.rewards != null)
                {
                    setSettings(rewardSettings);
                    saveDailyRewardSettingsToPhone();
                    rewardsJsonReceived = true;
                }
            }

            init();
        }
    }
}
