/*
 * Test helpers shared by the Robolectric suites and the start command. createPicassoProvider must
 * run before anything calls Picasso.get(), and resetPicasso after each test. idleUntil advances
 * the main looper's fake clock while real background threads finish.
 */
package com.prisanex.iphonewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Does Android's part for tests and the start command: Picasso's provider and the main looper. */
public final class AndroidHost {

    /** Robolectric does not create manifest providers by itself; Picasso.get() needs this one. */
    public static void createPicassoProvider() {
        Robolectric.buildContentProvider(PicassoProvider.class)
                .create("com.prisanex.iphonewallpaper.com.squareup.picasso");
    }

    /** Picasso's singleton outlives the per-test Application: drop it. */
    public static void resetPicasso() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /**
     * Lets the fake clock run (Picasso delivers after a delayed message) and background threads
     * work until the condition holds or the time is up; returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is real wall time, while the looper's time is fake.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each pass moves the fake clock 100 ms and sleeps 20 ms of real time, so a 10,000 ms
            // limit allows at most about 500 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A last idle runs any tasks posted by the final background work before the condition is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
