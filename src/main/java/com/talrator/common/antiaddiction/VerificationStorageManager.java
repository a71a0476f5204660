/*
 * Persists the verified ID number, name, a verified flag and a derived age as strings in a
 * SharedPreferences file tied to this app, and mirrors them in fields. The constructor and
 * saveVerification both call loadData, which reads the flag, then the age, then the name. When
 * Settings reports its JSON as read, the age is recomputed from the stored ID's birth date against
 * server time and written back. Otherwise the last stored age is used.
 */
package com.talrator.common.antiaddiction;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.Settings;

import java.util.Calendar;

public class VerificationStorageManager {

    private static final String VERIFIED_TAG = "is_verified";
    private static final String RIN_TAG = "rin";
    private static final String NAME_TAG = "name";
    private static final String AGE_TAG = "age";
    /**
     * Built from the app ID when the class loads, so each app gets its own verification file.
     */
    private static final String SHARED_PREF_NAME = "com.talrator." + Settings.Instance.getAppID() + ".verification.talrator";

    private Context context;
    private String rin;
    private String name;
    private int age;
    private boolean verified;

    public VerificationStorageManager(Context context) {
        // Keeps the application context, so a long-lived instance does not hold on to an activity.
        this.context = context.getApplicationContext();
        loadData();
    }

    public boolean isVerified() {
        return verified;
    }

    public int getAge() {
        Log.i("MySDK_AA", "VerificationStorageManager returning age " + age);
        return age;
    }

    public String getName() {
        Log.i("MySDK_AA", "VerificationStorageManager returning name " + name);
        return name;
    }

    /**
     * apply() updates the in-memory preferences at once, so the loadData call that follows sees
     * the new values.
     */
    public void saveVerification(String rin, String name) {
        saveToSharedPrefs(RIN_TAG, rin);
        saveToSharedPrefs(NAME_TAG, name);
        saveToSharedPrefs(VERIFIED_TAG, "true");
        loadData();
    }

    private void loadData() {
        checkVerified();
        calculateAge();
        this.name = getFromSharedPrefs(NAME_TAG);
    }

    private void calculateAge() {
        if (Settings.Instance.isJsonRead()) {
            this.rin = getFromSharedPrefs(RIN_TAG);
            this.age = getAgeFromRin();
        } else {
            // A missing age is stored as "", which maps to 0; a non-numeric stored value would
            // make parseInt throw.
            this.age = Integer.parseInt(getFromSharedPrefs(AGE_TAG).equals("")
                    ? "0" : getFromSharedPrefs(AGE_TAG));
        }
    }

    /**
     * Characters 6–13 of the ID are read as yyyyMMdd. Example: birth month 8, day 15, and server
     * time 18 years later in month 8, day 10 gives 18, then 17, because the birthday has not yet
     * come that year.
     */
    private int getAgeFromRin() {
        if (rin == null) {
            Log.e("MySDK_AA", "RIN was null, can't get age");
            return 0;
        }

        if (rin.length() < 14) {
            Log.e("MySDK_AA", "Couldn't get age from RIN, string too short");
            return 0;
        }
        int age = 0;
        try {
            String birthday = rin.substring(6, 14);
            int birthYear = Integer.parseInt(birthday.substring(0, 4));
            int birthMonth = Integer.parseInt(birthday.substring(4, 6));
            int birthDay = Integer.parseInt(birthday.substring(6, 8));

            Calendar currentCalendar = Calendar.getInstance();
            // Uses server time rather than the device clock.
            currentCalendar.setTimeInMillis(Settings.Instance.getCurrentServerTimeInMilliseconds());
            int currentYear = currentCalendar.get(Calendar.YEAR);
            // Calendar months are zero-based, the RIN month is not
            int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
            int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
            age = currentYear - birthYear;

            int monthDiff = currentMonth - birthMonth;
            int dayDiff = currentDay - birthDay;

            if (monthDiff < 0 || (monthDiff == 0 && dayDiff < 0)) {
                age--;
            }

            // Stored so the non-JSON path in calculateAge can read it later.
            saveToSharedPrefs(AGE_TAG, "" + age);
        } catch (Exception e) {
            // If the birth date part is not numeric, parsing fails before age is set and 0 is
            // returned.
            ExceptionHandler.HandleException(VerificationStorageManager.class.getName(), "getAgeFromRin", e, true);
        }
        return age;
    }

    private void checkVerified() {
        // Any value other than exactly "true", including a missing key, means not verified.
        verified = getFromSharedPrefs(VERIFIED_TAG).equals("true");
    }

    private void saveToSharedPrefs(String tag, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString(tag, value);
        ed.apply();
    }

    private String getFromSharedPrefs(String tag) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as "", which callers compare against rather than checking for null.
        return prefs.getString(tag, "");
    }
}
