package com.talrator.common.antiaddiction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talrator.common.Log;
import com.talrator.common.Settings;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public enum AntiAddictionManager {

    INSTANCE;

    private AntiAddictionManagerInstance instance;

    public void init(Context context) {
        // Only the first call creates the instance, so later contexts are ignored. get() returns
        // null until init has run.
        if (instance == null) {
            instance = new AntiAddictionManagerInstance(context.getApplicationContext());
        }
    }

    public AntiAddictionManagerInstance get() {
        return instance;
    }


    public static class AntiAddictionManagerInstance implements Application.ActivityLifecycleCallbacks {

        /*
         * How long a guest user can play a game
         */
        public static final long GUEST_MODE_TIME_LIMIT_MS = 3600 * 1000L;  // 1 hour

        /*
         * How long a minors are allowed to play 工作日
         */
        public static final long UNDERAGE_TIME_LIMIT = 3600 * 1000L;  // 1 hour

        /*
         * How long a minors are allowed to play 周六日
         */
        public static final long UNDERAGE_TIME_LIMIT_WEEKEND = 3 * 3600 * 1000L;  // 3 hours

        /**
         * How often step runs while the main activity is in the foreground.
         */
        private static final long INTERVAL = 60 * 1000L;  // Check conditions every 1 minute

        private static final String PREFS_NAME_PREFIX = "my_antiaddiction_";

        public static final String PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP = "guest_mode_started_timestamp";
        public static final String PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP = "daily_playtime_saved_timestamp";
        public static final String PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP = "monthly_purchase_amount_saved_timestamp";
        public static final String PREFS_KEY_TOTAL_RUNNING_TIME = "total_running_time";
        public static final String PREFS_KEY_GUEST_RUNNING_TIME = "guest_running_time";
        public static final String PREFS_KEY_DAILY_RUNNING_TIME = "daily_running_time";
        public static final String PREFS_KEY_MONTHLY_PURCHASE_AMOUNT = "monthly_purchase_amount";


        private WeakReference<Activity> activityRef;
        private Timer timer;
        private Context appContext;
        private ActivityRunningTimeCounter counter;

        private TimerTask createTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    if(enabled) {
                        step();
                    }
                }
            };
        }

        private AntiAddictionEventListener listener = new AntiAddictionEventListener() {
            @Override
            public void onTimeOver(final Activity act) {
                Log.i("MySDK_AA", "AntiAddiction manager default event listener says: your time is up");
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(act)
                                .setTitle("请注意!")
                                .setMessage("您的可玩时间已消耗完，您将被强制退出游戏。")
                                .setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes every activity in the task, not only the current
                                        // one.
                                        act.finishAffinity();
                                    }
                                })
                                .show();
                    }
                });
            }
        };

        private boolean guestMode = true;

        private UserData userData = new UserData.Builder("", 0).build();

        private long prevSessionsRunningTime = 0;
        private long prevSessionsGuestRunningTime = 0;
        private long prevSessionsDailyRunningTime = 0;

        private boolean enabled = true;

        /**
         * Expects appContext to be the Application object, which holds when the context came from
         * getApplicationContext.
         */
        public void disable() {
            enabled = false;
            Log.i("MySDK_AA","Going to disable AntiAddictionManager");
            ((Application) appContext).unregisterActivityLifecycleCallbacks(counter);
            ((Application) appContext).unregisterActivityLifecycleCallbacks(this);
            counter.pause();
            if(timer!=null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * This is where initialization actually happens
         */
        private AntiAddictionManagerInstance(Context context) {
            appContext = context;
            // The counter is registered before this instance, so it observes each lifecycle event
            // first.
            counter = ActivityRunningTimeCounter.getInstance(Settings.Instance.getGameActivityName());
            ((Application) appContext).registerActivityLifecycleCallbacks(counter);
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
            SharedPreferences prefs = getPrefs();
            // Totals from earlier sessions are loaded once. The live counter only holds the
            // current session, so every total is the stored value plus the counter.
            prevSessionsRunningTime = prefs.getLong(PREFS_KEY_TOTAL_RUNNING_TIME, 0);
            prevSessionsGuestRunningTime = prefs.getLong(PREFS_KEY_GUEST_RUNNING_TIME,0);
            prevSessionsDailyRunningTime = prefs.getLong(PREFS_KEY_DAILY_RUNNING_TIME,0);
        }

        /**
         * To preserve a pointer to an application context used to be able to reach shared preferences.
         * @param context
         */
        public void setContext(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The reference is weak so a destroyed activity can be collected. Callers must check
            // get() for null before use.
            if (isMainActivity(activity)) {
                activityRef = new WeakReference<>(activity);
            }

            if (enabled && isMainActivity(activity)) {
                // Guest setup runs only on creation of the main activity, not on every resume.
                if (isGuestMode()) {
                    startGuestMode();
                }
                // Check if active time is not exceeded and report once per minute if supervision is needed
                if (timer == null) {
                    timer = new Timer();
                    // The first check comes 1 s after start, then every INTERVAL. A cancelled
                    // Timer cannot be rescheduled, which is why pause drops it and resume builds a
                    // new one.
                    timer.scheduleAtFixedRate(createTimerTask(), 1000, INTERVAL);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (enabled && isMainActivity(activity)) {
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(createTimerTask(), 1000, INTERVAL);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (enabled && isMainActivity(activity)) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (enabled && isMainActivity(activity)) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        }

        /**
         * Allows to override default event listener implementation
         * @param listener AntiAddictionEventListener implementation to process the event
         */
        public void setEventListener(AntiAddictionEventListener listener) {
            this.listener = listener;
        }

        /**
         * Sets if you are running in guest mode
         * @param guest true - guest mode, false if not a guest
         */
        public void setGuestMode(boolean guest) {
            guestMode = guest;
            if (guestMode) {
                step();
            }
        }

        public void setUserData(UserData userData) {
            this.userData = userData;
            // Passing false does not run step, so the minor check happens in the else branch
            // below.
            setGuestMode(false);
            // Adults are not tracked at all: timers and lifecycle callbacks are removed for good,
            // and nothing re-enables them.
            if (userData.getAge() >= 18) {
                disable();
            } else {
                step();
            }
        }

        /**
         * Gets if you are running in guest mode
         * @return true - guest mode, false if not a guest
         */
        public boolean isGuestMode() {
            return guestMode;
        }

        /**
         * If there is a registered user, returns their age, else returns 0.
         * @return User's set age, 0 for guests.
         */
        public int getUserAge() {
            return userData.getAge();
        }

        /**
         * Returns the total spent money by this user during the current calendar month.
         * If the month has changed, recalculates amount back to zero.
         *
         * @return The amount spent by this user during the current calendar month.
         */
        public double getUserMonthlyPurchaseAmount() {
            SharedPreferences prefs = getPrefs();
            // With no saved timestamp the default is now, so an empty store counts as the same
            // month and nothing is reset.
            if (!isSameMonth(
                    prefs.getLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP, getCurrentTimeInMillis()),
                    getCurrentTimeInMillis())) {
                resetMonthlyPurchaseLimit();
            }
            return prefs.getFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT, 0);
        }

        /**
         * Registers a purchase made for the current user.
         * @param cents Amount which was spent by the user during the new purchase.
         */
        public void registerPurchase(double cents) {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // The total is kept as a float, so large or fractional sums lose precision. For
            // example, 0.1 cents added repeatedly will not sum exactly.
            editor.putFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT, (float) (prefs.getFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT, 0) + cents));
            editor.putLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP, getCurrentTimeInMillis());
            editor.apply();
        }

        /**
         * Returns the remaining balance left for this user to spend, i.e. to buy.
         *
         * @return The remaining balance the user is allowed to spend without parental permission, or Double.MAX_VALUE, if the user has no limits.
         */
        public double getRemainingBalance() {

            // Age 0 is the default for guests and unset users, so they fall into the no-purchase
            // group.
            if (getUserAge() < 8) {
                // underage kids below 8 cannot buy at all
                return 0;
            } else if (getUserAge() < 16) {
                // underage kids above 8 can buy until the set limit
                return 200 - getUserMonthlyPurchaseAmount();
            } else if (getUserAge() < 18) {
                // underage kids above 16 can buy until the set limit
                return 400 - getUserMonthlyPurchaseAmount();
            }

            // no limits from 18 years old
            return Double.MAX_VALUE;
        }

        /**
         * Gets the maximum amount a user can purchase at a time.
         *
         * @return Maximum purchase amount allowed within a single payment.
         */
        public int getUserMaxSinglePaymentAmount() {
            if (getUserAge() < 8) {
                // underage kids below 8 cannot buy at all
                return 0;
            } else if (getUserAge() < 16) {
                // underage kids above 8 can buy no more than this amount
                return 50;
            } else if (getUserAge() < 18) {
                // underage kids above 16 can buy no more than this amount
                return 100;
            }

            // no single payment limit from 18 years old
            return Integer.MAX_VALUE;
        }

        /**
         * Get remaining amount of time user can still play the game if his group permits so
         * Zero if user is minor and it is not allowed to play at night
         * Zero or less if user is guest and has spent his free time i.e. one hour or more
         * Number of milliseconds user can still spend in game otherwise
         * @return Remaining time in milliseconds
         */
        public long getUserRemainingPlaytime() {
            if (isGuestMode()) {
                // Reads only the persisted guest total, so it lags the live counter by up to one
                // INTERVAL. The result goes negative once the hour is exceeded.
                return GUEST_MODE_TIME_LIMIT_MS - getGuestModeSpentPlaytime();
            } else {
                if (getUserAge() < 18) {  // minor

                    if (isNightTime()) {  // it's night time
                        Log.i("MySDK_AA","It is night time. Minors should go to bed.");
                        return 0;
                    } else {  // it's not night time
                        if (isWeekend()) {  // it's weekend
                            // Example: with 2 hours (7,200,000 ms) played on a Saturday,
                            // 10,800,000 - 7,200,000 = 3,600,000 ms remain.
                            return UNDERAGE_TIME_LIMIT_WEEKEND - getPlaytimeForToday();
                        } else {  // it's working day
                            return UNDERAGE_TIME_LIMIT - getPlaytimeForToday();
                        }
                    }

                } else {  // major
                    return Long.MAX_VALUE;  // no time limit
                }
            }
        }

        /**
         * To determine if it is weekend
         *
         * @return true if current time is Saturday or Sunday
         */
        public boolean isWeekend() {
            LocalDate today = new LocalDate(getCurrentTimeInMillis());

            return today.getDayOfWeek() == DateTimeConstants.SATURDAY || today.getDayOfWeek() == DateTimeConstants.SUNDAY;
        }

        /**
         * To determine if it is night time
         *
         * @return true if current time is from 22:00 till 08:00
         */
        public boolean isNightTime() {
            LocalTime now = new LocalTime(getCurrentTimeInMillis());
            LocalTime begin = new LocalTime(8, 0);
            LocalTime end = new LocalTime(22, 0);

            // Both ends are strict comparisons, so exactly 08:00 and exactly 22:00 count as
            // daytime. Anything from 22:00:00.001 up to 07:59:59.999 is night.
            return now.isBefore(begin) || now.isAfter(end);
        }

        /**
         * To determine if currently executed activity is main activity
         * @param currentActivity
         * @return True if executed activity is main, false otherwise
         */
        private boolean isMainActivity(Activity currentActivity) {
            // Main activity is matched by canonical class name against the configured game
            // activity name. Anonymous or local classes have a null canonical name.
            return currentActivity.getClass().getCanonicalName().equals(Settings.Instance.getGameActivityName());
        }

        /**
         *  To process guest playing time limits
         *
         */
        private void startGuestMode() {
            SharedPreferences prefs = getPrefs();
            if (prefs.contains(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP)) {
                LocalDateTime startTime = new LocalDateTime(prefs.getLong(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP, getCurrentTimeInMillis()));
                LocalDateTime now = new LocalDateTime(getCurrentTimeInMillis());

                // Uses the local date and time of the current time source, so day boundaries
                // follow the device time zone.
                Period period = new Period(startTime, now, PeriodType.days());  // period between these times in days

                // Whole days between the first guest start and now. Reaching 15 only moves the
                // start timestamp; the accumulated guest running time is not cleared here.
                if (period.getDays() >= 15) {  // more than half a month
                    // Restart guest mode start timestamp
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP, getCurrentTimeInMillis());
                    editor.apply();
                }
                // Guests who already used up their hour in earlier sessions are stopped as soon as
                // the main activity is created, without waiting for the first tick.
                if((prevSessionsGuestRunningTime+counter.getRunningTimeMs())>GUEST_MODE_TIME_LIMIT_MS){
                    // Notify the listener that guest time is over
                    if (activityRef != null && activityRef.get() != null) {
                        listener.onTimeOver(activityRef.get());
                    }
                }
            } else {
                // Initialize guest mode start timestamp
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP, getCurrentTimeInMillis());
                editor.apply();
            }
        }

        /**
         * Logs the current state, saves running times and notifies the listener when playtime is over
         */
        private void step() {
            Log.i("MySDK_AA", "Step executed");
            // Check what it is now
            getCurrentTimeInMillis();
            Log.i("MySDK_AA", "Remaining playtime: "+getUserRemainingPlaytime());
            Log.i("MySDK_AA", "Running time: "+counter.getRunningTimeMs());
            Log.i("MySDK_AA", "Total running time: "+getTotalPlayTime());
            Log.i("MySDK_AA", "Daily running time: "+getPlaytimeForToday());
            SharedPreferences prefs = getPrefs();
            Map<String, ?> allEntries = prefs.getAll();
            Log.i("MySDK_AA","SharedPrefs all data:");
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                Log.i("MySDK_AA",entry.getKey() + ": " + entry.getValue().toString());
            }
            // Registered minors persist both the lifetime total and today's total on each tick,
            // then fire the listener once the remaining time reaches zero or below.
            if (!isGuestMode()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREFS_KEY_TOTAL_RUNNING_TIME,prevSessionsRunningTime+counter.getRunningTimeMs());
                editor.putLong(PREFS_KEY_DAILY_RUNNING_TIME, getPlaytimeForToday());
                editor.apply();
                if (getUserRemainingPlaytime() <= 0) {
                    if (activityRef != null && activityRef.get() != null) {
                        listener.onTimeOver(activityRef.get());
                    }
                }
            } else {
                long totalGuestRunningTime = prevSessionsGuestRunningTime+counter.getRunningTimeMs();
                // Once the guest total passes the limit, the stored guest time stops advancing and
                // the listener fires again on every tick until the activity goes away.
                if(totalGuestRunningTime>GUEST_MODE_TIME_LIMIT_MS) {
                    if (activityRef != null && activityRef.get() != null) {
                        listener.onTimeOver(activityRef.get());
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(PREFS_KEY_GUEST_RUNNING_TIME, totalGuestRunningTime);
                    editor.apply();
                }
            }
        }

        /**
         * Gets amount of milliseconds spent by guest. Unlike the spent by registered users
         * should not reset daily or monthly.
         *
         * @return Milliseconds spent in guest mode.
         */
        private long getGuestModeSpentPlaytime() {
            SharedPreferences prefs = getPrefs();
            return prefs.getLong(PREFS_KEY_GUEST_RUNNING_TIME, 0);
        }

        /**
         * Get amount of time spent today
         * @return Time spent today in milliseconds
         */
        private long getPlaytimeForToday() {
            SharedPreferences prefs = getPrefs();
            // The saved-day timestamp is written only by resetDailyPlaytime, so it marks the day
            // the daily counter was last zeroed. With no key the default of 0 falls on a past day,
            // so the first call always resets.
            if (!isSameDay(prefs.getLong(PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP, 0), getCurrentTimeInMillis())) {
                resetDailyPlaytime();
            }

            // The counter's session time is added even right after a reset, so time from a session
            // that crosses midnight is all counted toward the new day.
            return prevSessionsDailyRunningTime + counter.getRunningTimeMs();
        }

        private long getTotalPlayTime() {
            return prevSessionsRunningTime + counter.getRunningTimeMs();
        }

        private boolean isSameDay(long userTime, long nowTime) {
            return new LocalDate(userTime).isEqual(new LocalDate(nowTime));
        }

        private boolean isSameMonth(long userTime, long nowTime) {
            LocalDate firstDate = new LocalDate(userTime);
            LocalDate secondDate = new LocalDate(nowTime);
            return firstDate.getYear() == secondDate.getYear() && firstDate.getMonthOfYear() == secondDate.getMonthOfYear();
        }

        private void resetMonthlyPurchaseLimit() {
            Log.i("MySDK_AA","Resetting monthly purchase limit");
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP, getCurrentTimeInMillis());
            editor.putFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT,0);
            editor.apply();
        }

        private void resetDailyPlaytime() {
            Log.i("MySDK_AA","Resetting daily play time");
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP, getCurrentTimeInMillis());
            prevSessionsDailyRunningTime = 0;
            editor.apply();
        }

        private long getCurrentTimeInMillis() {
            // Server time is used once settings are read; before that the device clock is used.
            // Day, month, weekend and night checks all depend on this choice.
            if(!Settings.Instance.isJsonRead()){
                Log.i("AntiAddiction","Current Time requested, current server time not yet obtained, returning value from phone: "+System.currentTimeMillis());
                return System.currentTimeMillis();
            }
            Log.i("AntiAddiction","Current Time requested, returning "+Settings.Instance.getCurrentServerTimeInMilliseconds());
            return Settings.Instance.getCurrentServerTimeInMilliseconds();
        }

        private SharedPreferences getPrefs() {
            // All keys share a single private preferences file.
            return appContext.getSharedPreferences(PREFS_NAME_PREFIX + "data", Context.MODE_PRIVATE);
        }

        public static class UserData {

            private final String name;
            private final int age;

            private UserData(Builder builder) {
                name = builder.name;
                age = builder.age;
            }

            public String getName() {
                return name;
            }

            public int getAge() {
                return age;
            }

            public static class Builder {

                private final String name;
                private final int age;

                public Builder(String name, int age) {
                    this.name = name;
                    this.age = age;
                }

                public UserData build() {
                    return new UserData(this);
                }

            }

        }

        public interface AntiAddictionEventListener {

            void onTimeOver(Activity activity);

        }

    }

}
