package com.veldatro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Volley answers on its own threads and delivers on the main looper: a test idles the looper
 * while it waits for what the user would see.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void await(BooleanSupplier condition) {
        // 15 seconds for the whole wait, not for each poll.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idle before checking, so a condition the main looper makes true is seen without a
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met at the last poll
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // Gives Volley's threads time to answer before the next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until every request of the app has been answered and its callback has run, e.g. the
     * answer to a screen the user has already left.
     */
    public static void awaitRequests() {
        try {
            // Both field names are read by reflection, spelled as the classes declare them.
            Field queue = MyApplication.class.getDeclaredField("volleyRequstQueue");
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            queue.setAccessible(true);
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue.get(MyApplication.getInstance()));
            await(() -> {
                // RequestQueue adds and removes requests under this set's lock.
                synchronized (requests) {
                    return requests.isEmpty();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
