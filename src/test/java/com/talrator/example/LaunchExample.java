/*
 * Walks the launch path from SplashAdActivity. Each screen is started with setup(), and the main
 * looper is moved on until that screen starts another activity, whose class is then built next.
 * This repeats until a GameActivity comes up; each screen's name and then the player's age are
 * printed.
 */
package com.talrator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talrator.SdkTestBase;
import com.talrator.advertising.SplashAdActivity;
import com.talrator.common.antiaddiction.AntiAddictionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The start command (mvn test -Dtest=LaunchExample): opens the launcher as a player would and
 * follows each started activity to the game.
 */
public class LaunchExample extends SdkTestBase {

    @Test
    public void launch() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        while (!(screen instanceof GameActivity)) {
            Activity current = screen;
            // Each check first moves the looper clock on 500 ms, so screens that wait on a timer
            // can go on.
            idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return shadowOf(current).peekNextStartedActivity() != null;
            });
            Intent next = shadowOf(current).getNextStartedActivity();
            // The started intent is handed to the next controller, so the new screen gets its
            // extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
        }
        System.out.println("Player's age: " + AntiAddictionManager.INSTANCE.get().getUserAge());
    }
}
