/*
 * Tests that the splash screen shows one ad view and, after five seconds, starts the channel login
 * and finishes, carrying the age from the stored identity verification into the anti-addiction
 * manager. It also checks that the screen goes straight to login when splash ads are disallowed or
 * the ad id is blank.
 */
package com.talrator.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.talrator.SdkTestBase;
import com.talrator.billing.ChannelLoginActivity;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.talrator.common.antiaddiction.VerificationStorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

public class SplashAdActivityTest extends SdkTestBase {

    @Test
    public void launchShowsTheSplashAdThenOpensChannelLoginWithTheStoredVerification() {
        new VerificationStorageManager(app).saveVerification("110101199001011237", "张伟");
        // The age is read back from storage rather than worked out here, so the test does not
        // depend on today's date.
        int expectedAge = new VerificationStorageManager(app).getAge();

        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = splash.findViewById(R.id.splash_ad_container);
        assertEquals(1, container.getChildCount());
        // Nothing is started while the ad is on screen.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());

        // Five seconds of looper time end the splash display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChannelLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(expectedAge >= 36);
        assertEquals(expectedAge, AntiAddictionManager.INSTANCE.get().getUserAge());
    }

    @Test
    public void splashAdNotAllowedOrWithoutAnIdGoesStraightOn() throws Exception {
        Field allowed = Settings.class.getDeclaredField("splashAdAllowed");
        allowed.setAccessible(true);
        // The flag is set by reflection on the shared Settings instance and restored afterwards.
        allowed.set(Settings.Instance, false);
        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        assertEquals(ChannelLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        allowed.set(Settings.Instance, true);

        // An empty splash ad id also skips the ad.
        setMetaData("ads_splash_id", "");
        splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        assertEquals(ChannelLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
