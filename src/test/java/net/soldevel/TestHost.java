package net.soldevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper while the app's background work (OkHttp calls to the stand-in servers,
 * timers) goes on, until a condition holds.
 */
public final class TestHost {
    private TestHost() {
    }

    /** Idles the main looper until {@code value} gives non-null, and returns that; fails after {@code millis}. */
    public static <T> T waitFor(Callable<T> value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
