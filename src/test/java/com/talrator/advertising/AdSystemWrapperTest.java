/*
 * Robolectric tests for the advertising wrapper: Mimo start-up from the manifest, the interstitial
 * ad's load, show and reload cycle, and the rewarded video's cancel, start, complete and error
 * reports. Each test opens a GameActivity and drives the ad callbacks by advancing the main
 * looper's clock. Every listener call is recorded as a string in one list, so the assertions
 * compare the exact order of events.
 */
package com.talrator.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.talrator.SdkTestBase;
import com.talrator.analytics.Reward;
import com.talrator.example.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AdSystemWrapperTest extends SdkTestBase {

    /**
     * Shared log of listener calls in the order they happened; the assertions compare its toString
     * form.
     */
    private final List<String> events = new ArrayList<>();
    private final AdSystemWrapper wrapper = new AdSystemWrapper();
    private GameActivity game;

    @Before
    public void openGame() {
        // A fully created activity is needed because the shown ad's view is read from its window's
        // decor view.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by the given seconds and runs the tasks that come due; zero
     * runs only those already due.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private final InterstitialAdListener interstitialListener = new InterstitialAdListener() {
        public void onPrepared() {
            events.add("prepared");
        }

        public void onShown() {
            events.add("shown");
        }

        public void onClicked() {
            events.add("clicked");
        }

        public void onClosed() {
            events.add("closed");
        }

        public void onError(String code, String message) {
            events.add("error " + code);
        }
    };

    private final RewardedVideoAdListener videoListener = new RewardedVideoAdListener() {
        public void onStarted() {
            events.add("started");
        }

        public void onCancel() {
            events.add("cancel");
        }

        public void onComplete(Reward[] rewards) {
            // Records the first two reward amounts, so every test that completes a video must set
            // at least two rewards.
            events.add("complete " + rewards[0].getAmount() + "+" + rewards[1].getAmount());
        }

        public void onError(int code, String message) {
            events.add("error " + code);
        }
    };

    @Test
    public void startInitialisesMimoOnceWithTheManifestsIds() {
        // The application start has already initialised Mimo from the manifest, with the debug and
        // staging flags on.
        assertTrue(XiaomiAdInit.isInitialized());
        assertEquals("example-mimo-app-id", MimoSdk.getAppId());
        assertTrue(MimoSdk.isDebug());
        assertTrue(MimoSdk.isStaging());
        // Changing the id and initialising again leaves the app id as it was, so Mimo is
        // initialised only once.
        setMetaData("ads_app_id", "other-id");
        wrapper.initFromApplication(app);
        assertEquals("example-mimo-app-id", MimoSdk.getAppId());
        assertFalse(wrapper.isBannerAdAllowed());
    }

    @Test
    public void interstitialLoadsShowsAndReloads() {
        InterstitialAd ad = wrapper.getInterstitialAdInstance(game);
        // The wrapper returns the same instance for the same activity until destroy.
        assertSame(ad, wrapper.getInterstitialAdInstance(game));
        idleFor(0);
        ad.setInterstitialAdListener(interstitialListener);
        // The ad finished loading before the listener was set, yet the listener still receives
        // prepared.
        assertEquals("[prepared]", events.toString());

        ad.show();
        idleFor(0);
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        assertEquals("广告", ((android.widget.TextView) decor.getChildAt(decor.getChildCount() - 1)).getText().toString());
        assertEquals("[prepared, shown]", events.toString());

        // Not ready while the ad is on screen: reported closed, and the next ad is loaded.
        ad.show();
        assertEquals("[prepared, shown, closed]", events.toString());
        // Within three seconds the reload started by the refused show prepares, the displayed ad
        // closes, and another ad prepares.
        idleFor(3);
        assertEquals("[prepared, shown, closed, prepared, closed, prepared]", events.toString());

        wrapper.destroy();
        // destroy drops the cached ad, so a new instance is created.
        assertNotSame(ad, wrapper.getInterstitialAdInstance(game));
    }

    @Test
    public void interstitialWithoutIdReportsAnError() {
        // An empty ad id fails the load, which is reported as error code 1.
        XiaomiInterstitialAd ad = new XiaomiInterstitialAd(game, "");
        ad.setInterstitialAdListener(interstitialListener);
        idleFor(0);
        assertEquals("[error 1]", events.toString());
    }

    @Test
    public void rewardedVideoGivesTheRewardsSetOnCompletion() {
        RewardedVideoAd video = wrapper.getRewardedVideoAdInstance(game);
        assertSame(video, wrapper.getRewardedVideoAdInstance(game));
        video.setRewardedVideoAdListener(videoListener);
        video.setRewards(new Reward[]{new Reward(0, 50), new Reward(1, 2)});
        video.show();
        // Showing before the video has loaded cancels at once instead of waiting for the load.
        assertEquals("[cancel]", events.toString());

        idleFor(0);
        assertTrue(video.isLoaded());
        video.show();
        idleFor(0);
        assertEquals("[cancel, started]", events.toString());
        idleFor(3);
        // Completion passes the rewards set earlier to the listener, here 50 and 2.
        assertEquals("[cancel, started, complete 50+2]", events.toString());
        // The next video loads once this one is closed.
        assertTrue(video.isLoaded());
    }

    @Test
    public void rewardedVideoWithoutIdCancelsAndReportsFailuresDuringPlaybackOnly() {
        XiaomiVideoAd noId = new XiaomiVideoAd(game, null);
        noId.setRewardedVideoAdListener(videoListener);
        noId.show();
        idleFor(0);
        assertEquals("[cancel]", events.toString());

        XiaomiVideoAd video = new XiaomiVideoAd(game, "example-video-id");
        video.setRewardedVideoAdListener(videoListener);
        idleFor(0);
        // Calling the failure callback directly simulates a failed load; no event is recorded for
        // it.
        video.onAdFailed("while loading");
        // After a failed load the next show cancels and loads again.
        video.show();
        idleFor(0);
        video.show();
        idleFor(0);
        video.onAdFailed("during playback");
        // Only the failure during playback reaches the listener, as error -1.
        assertEquals("[cancel, cancel, started, error -1]", events.toString());
    }
}
