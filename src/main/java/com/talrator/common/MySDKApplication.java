/*
 * Must be the manifest's application class, so that onCreate runs before any activity.
 * Settings.init comes first because it stores the application that Settings' getters read; billing
 * wrappers, for instance, read the installation ID in their constructors. Anti-addiction, billing
 * and ads follow, and a session_start row marked as not yet sent is written last.
 */
package com.talrator.common;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.talrator.advertising.AdSystemWrapper;
import com.talrator.billing.AbstractBiller;
import com.talrator.billing.Biller;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.talrator.common.db.AnalyticsContract;
import com.talrator.common.db.SessionEventDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SDK's application class: starts the settings, anti-addiction, billing and ads, and records
 * the start of this session.
 */
public class MySDKApplication extends Application {

    /**
     * Assigned in onCreate and null before then, so getBiller returns null if called earlier.
     */
    private static AbstractBiller biller;

    public static AbstractBiller getBiller() {
        return biller;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.Instance.init(this);
        AntiAddictionManager.INSTANCE.init(this);
        biller = new Biller();
        biller.onApplicationCreate(this);
        new AdSystemWrapper().initFromApplication(this);

        SQLiteDatabase db = new SessionEventDbHelper(this).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Uses the device's local wall-clock time, not Settings' server time, which may still be
        // loading on its own thread.
        values.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Stored as the text "false", marking the event as not yet sent.
        values.put("is_sent", "false");
        values.put("session_id", AnalyticsContract.SESSION_ID);
        values.put("type", "session_start");
        db.insert("session_event", null, values);
        db.close();
    }
}
