/*
 * Drives an LED ring through the jnielc native calls. The public *Async methods post work to one
 * HandlerThread and return at once. The two *Sync methods post the same kind of work, then wait on
 * a CountDownLatch with a timeout. isSupported probes the hardware once and caches the result, and
 * every later hardware write checks that result first. Blink state is read and written only from
 * tasks running on the worker thread, so those fields need no locking. releaseSync ends the
 * thread, so posts made after it are not run.
 */
package com.cydelix.ledring;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.example.elcapi.jnielc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LedRingManager {
  private static final String TAG = "LedRingManager";

  // Per-channel levels are clamped to 0..MAX_LED_VALUE.
  private static final int MAX_LED_VALUE = 15;
  /**
   * Channel selectors passed as the first argument of jnielc.ledseek. Both isSupported and
   * setColorInternal write the three channels in red, green, blue order.
   */
  private static final int SEEK_RED = 161;
  private static final int SEEK_GREEN = 162;
  private static final int SEEK_BLUE = 163;

  // Minimum spacing between consecutive hardware commands.
  private static final long MIN_COMMAND_INTERVAL_MS = 120L;

  /**
   * Result of the one-time probe. reason is null when supported is true; otherwise it holds the
   * exception's class name and message.
   */
  public static class SupportStatus {
    public final boolean supported;
    public final String reason;

    public SupportStatus(boolean supported, String reason) {
      this.supported = supported;
      this.reason = reason;
    }
  }

  /**
   * Cache for isSupported. supportedChecked is set last, in a finally block, so a failed probe is
   * cached too and never retried.
   */
  private volatile boolean supportedChecked = false;
  private volatile boolean supported = false;
  private volatile String supportError = null;

  /**
   * Single worker on which every async and sync command runs, in posting order. It is started in
   * the constructor and ended by releaseSync.
   */
  private final HandlerThread workerThread = new HandlerThread("LedRingThread");
  private final Handler workerHandler;

  /**
   * Uptime in ms of the last fully successful color write. It stays 0 until the first such write.
   */
  private volatile long lastCommandAt = 0;

  // Blink state (no busy loops; uses Handler.postDelayed)
  private Runnable blinkRunnable = null;
  private boolean blinking = false;
  private List<int[]> blinkPattern = Collections.emptyList();
  private int blinkIndex = 0;
  /**
   * Default only. blinkAsync always overwrites it with the caller's interval, raised to at least
   * MIN_COMMAND_INTERVAL_MS.
   */
  private long blinkIntervalMs = 700;

  /**
   * Starts the thread before building the Handler, because getLooper only returns a Looper for a
   * running thread.
   */
  public LedRingManager() {
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
  }

  /**
   * Synchronized so that concurrent first calls run the probe only once. Later calls return a
   * fresh SupportStatus built from the cached fields.
   */
  public synchronized SupportStatus isSupported() {
    if (supportedChecked) {
      return new SupportStatus(supported, supportError);
    }

    // Run a quick probe on first request. This call into jnielc may throw; guard it and
    // report the exception via SupportStatus so the caller can fail gracefully.
    try {
      // Open a seek session and do a zero-write to exercise the native implementation
      jnielc.seekstart();
      // Writing zero to each channel uses the same calls as setColorInternal, so a successful
      // probe also leaves the ring at 0,0,0.
      jnielc.ledseek(SEEK_RED, 0);
      jnielc.ledseek(SEEK_GREEN, 0);
      jnielc.ledseek(SEEK_BLUE, 0);
      jnielc.seekstop();
      supported = true;
      supportError = null;
    } catch (Throwable t) {
      supported = false;
      supportError = t.getClass().getSimpleName() + ": " + t.getMessage();
      Log.w(TAG, "LED ring self-test failed", t);
    } finally {
      supportedChecked = true;
    }

    return new SupportStatus(supported, supportError);
  }

  /**
   * Posting makes this return before the hardware is touched. On the worker, any running blink
   * stops first so its next tick cannot overwrite this color.
   */
  public void setColorAsync(int red, int green, int blue) {
    workerHandler.post(() -> {
      stopBlinkInternal();
      setColorInternal(red, green, blue);
    });
  }

  public void blinkAsync(List<int[]> pattern, long intervalMs) {
    workerHandler.post(() -> {
      stopBlinkInternal();
      // The previous blink is already stopped here, so an unsupported ring or an empty cleaned
      // pattern leaves nothing blinking.
      if (!isSupported().supported) return;
      List<int[]> cleaned = normalizePattern(pattern);
      if (cleaned.isEmpty()) return;

      blinking = true;
      blinkPattern = cleaned;
      // Example: an intervalMs of 50 becomes 120, while 700 stays 700. This keeps ticks no closer
      // together than the throttle in setColorInternal.
      blinkIntervalMs = Math.max(MIN_COMMAND_INTERVAL_MS, intervalMs);
      blinkIndex = 0;

      blinkRunnable = new Runnable() {
        @Override
        public void run() {
          if (!blinking || blinkPattern.isEmpty()) {
            return;
          }

          // The modulo here and when advancing keeps the index in range; with three steps the
          // order is 0, 1, 2, 0 and so on.
          int[] step = blinkPattern.get(blinkIndex % blinkPattern.size());
          setColorInternal(step[0], step[1], step[2]);

          blinkIndex = (blinkIndex + 1) % blinkPattern.size();
          // Each tick reschedules itself. The chain ends only when stopBlinkInternal removes the
          // pending post or clears blinking.
          workerHandler.postDelayed(this, blinkIntervalMs);
        }
      };

      workerHandler.post(blinkRunnable);
    });
  }

  public void stopBlinkAsync() {
    workerHandler.post(this::stopBlinkInternal);
  }

  public void offAsync() {
    workerHandler.post(() -> {
      stopBlinkInternal();
      if (!isSupported().supported) return;

      // A failed ledoff is only logged, so the explicit 0,0,0 write below still runs.
      try {
        jnielc.ledoff();
      } catch (Throwable t) {
        Log.w(TAG, "ledoff failed", t);
      }
      setColorInternal(0, 0, 0);
    });
  }

  /**
   * Best-effort synchronous shutdown: stops blink, turns ring off, and blocks until the worker
   * thread has run the command or the timeout elapses.
   */
  public void shutdownHardwareSync(long timeoutMs) {
    // Counted down in the finally block, so the waiting caller is released whether the ring is
    // unsupported, a write fails or the task throws.
    final CountDownLatch latch = new CountDownLatch(1);
    workerHandler.post(() -> {
      try {
        stopBlinkInternal();
        if (!isSupported().supported) {
          return;
        }
        try {
          jnielc.ledoff();
        } catch (Throwable t) {
          Log.w(TAG, "ledoff failed", t);
        }
        setColorInternal(0, 0, 0);
      } finally {
        latch.countDown();
      }
    });

    // On timeout this returns after logging a warning, while the posted task may still run later.
    awaitLatch("shutdownHardwareSync", latch, timeoutMs);
  }

  /**
   * Best-effort synchronous release: stops work, turns ring off, then quits the worker thread.
   * Intended for Capacitor onDestroy.
   */
  public void releaseSync(long timeoutMs) {
    final CountDownLatch latch = new CountDownLatch(1);
    workerHandler.post(() -> {
      try {
        stopBlinkInternal();
        if (isSupported().supported) {
          try {
            jnielc.ledoff();
          } catch (Throwable ignored) {
            // ignore - best-effort
          }
          setColorInternal(0, 0, 0);
        }
      } finally {
        // quitSafely lets messages already due finish but drops delayed ones. Pending blink ticks
        // are therefore discarded, and anything posted after this is not run.
        workerThread.quitSafely();
        latch.countDown();
      }
    });

    awaitLatch("releaseSync", latch, timeoutMs);
  }

  /**
   * Shared wait for both sync methods. An interrupt ends the wait early and re-sets the thread's
   * interrupt flag so callers further up can still see it.
   */
  private static void awaitLatch(String name, CountDownLatch latch, long timeoutMs) {
    try {
      boolean completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
      if (!completed) {
        Log.w(TAG, name + " timed out after " + timeoutMs + "ms");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Runs only on the worker thread. Clearing blinking makes any tick that still runs return
   * without rescheduling, and removeCallbacks drops the pending one. With no blink active, only
   * the flag changes.
   */
  private void stopBlinkInternal() {
    blinking = false;
    if (blinkRunnable != null) {
      workerHandler.removeCallbacks(blinkRunnable);
      blinkRunnable = null;
    }
  }

  /**
   * Every color path goes through here. It returns silently when the ring is unsupported.
   */
  private void setColorInternal(int red, int green, int blue) {
    if (!isSupported().supported) return;

    // Throttle rapid commands.
    long now = SystemClock.elapsedRealtime();
    long sinceLast = now - lastCommandAt;
    // Example: if the last write finished 50 ms ago, this sleeps 70 ms. The sleep blocks the
    // worker, which delays every task queued behind it.
    if (sinceLast < MIN_COMMAND_INTERVAL_MS) {
      SystemClock.sleep(MIN_COMMAND_INTERVAL_MS - sinceLast);
    }

    // Clamping turns -5 into 0 and 20 into 15.
    int r = clamp(red);
    int g = clamp(green);
    int b = clamp(blue);

    try {
      jnielc.seekstart();
      jnielc.ledseek(SEEK_RED, r);
      jnielc.ledseek(SEEK_GREEN, g);
      jnielc.ledseek(SEEK_BLUE, b);
      jnielc.seekstop();
      // Recorded only after the full sequence succeeds, so a failed write does not delay the next
      // one.
      lastCommandAt = SystemClock.elapsedRealtime();
    } catch (Throwable t) {
      Log.w(TAG, "setColor failed", t);
    }
  }

  /**
   * Builds a new list of fresh three-element arrays, so later changes to the caller's arrays do
   * not reach a running blink. Null steps and steps with fewer than three values are dropped, and
   * extra values are ignored. Example: [[20,0,0], null, [1,2]] becomes [[15,0,0]].
   */
  private List<int[]> normalizePattern(List<int[]> pattern) {
    if (pattern == null || pattern.isEmpty()) {
      return Collections.emptyList();
    }

    List<int[]> out = new ArrayList<>();
    for (int[] step : pattern) {
      if (step == null || step.length < 3) {
        continue;
      }
      out.add(new int[]{
        clamp(step[0]),
        clamp(step[1]),
        clamp(step[2])
      });
    }
    return out;
  }

  private int clamp(int value) {
    return Math.max(0, Math.min(MAX_LED_VALUE, value));
  }
}
