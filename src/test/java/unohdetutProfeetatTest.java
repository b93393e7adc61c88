/*
 * Every test shares one sketch instance and runs in the declared order, so each one starts from
 * the frame count, clock and playback state the previous test left behind. The test clock only
 * moves forward. frames() sets the time, asks for one redraw and blocks until that frame's post
 * hook fires. The last test disposes the sketch, so no test can follow it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PGraphics;

/**
 * Runs the real sketch once, as main does, with a clock the tests set; the sketch is paused
 * with noLoop() and stepped one frame at a time, so each test reads what exact frames did.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class unohdetutProfeetatTest {

  /**
   * Overriding millis() makes every time-based value in the sketch follow the field now, not the
   * wall clock.
   */
  public static class ClockedSketch extends unohdetutProfeetat {
    volatile int now = 0;
    final Semaphore drawn = new Semaphore(0);
    /**
     * Runs on the animation thread right after a frame is drawn, so a test can inspect that exact
     * frame's buffers.
     */
    volatile Runnable onPost;

    @Override
    public int millis() { return now; }

    /**
     * Called by Processing after each draw once it is registered. onPost runs before release, so
     * the test waiting on the semaphore sees its results.
     */
    public void post() {
      if (onPost != null) onPost.run();
      drawn.release();
    }
  }

  static ClockedSketch sketch = new ClockedSketch();

  @BeforeAll
  static void start() throws Exception {
    PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "unohdetutProfeetat" }, sketch);
    sketch.registerMethod("post", sketch);
    // Waits for three frames, up to 60 seconds, to prove the window opened and drawing began.
    assertTrue(sketch.drawn.tryAcquire(3, 60, TimeUnit.SECONDS), "the sketch draws frames");
    sketch.noLoop();
    // The pause lets any frame already underway finish, and draining then discards its permit.
    // After that, each later tryAcquire matches exactly one redraw.
    Thread.sleep(500);
    sketch.drawn.drainPermits();
  }

  /** Draws n more frames at the given time. */
  static void frames(int time, int n) throws Exception {
    sketch.now = time;
    for (int i = 0; i < n; i++) {
      sketch.redraw();
      assertTrue(sketch.drawn.tryAcquire(10, TimeUnit.SECONDS), "frame drawn");
    }
  }

  /**
   * The unsigned shift keeps alpha in 0..255 even when the top bit is set.
   */
  static int alpha(int argb) { return argb >>> 24; }

  @Test @Order(1)
  void startsAt1280x720AndDraws() throws Exception {
    assertEquals(1280, sketch.width);
    assertEquals(720, sketch.height);
    frames(0, 2);
  }

  @Test @Order(2)
  void introShowsOnlyTheVignette() throws Exception {
    frames(4400, 3);
    assertFalse(sketch.audio_on);
    assertFalse(sketch.player.isPlaying());
    assertEquals(0f, sketch.camera_z);

    int[] px = sketch.gradient_bg.pixels;
    // 360 * 1280 + 640 is the centre pixel of the 1280x720 image; adding 500 moves 500 pixels to
    // its right.
    assertEquals(0, alpha(px[360 * 1280 + 640]));
    assertEquals(100, alpha(px[360 * 1280 + 640 + 500]));
    assertTrue(alpha(px[0]) > alpha(px[360 * 1280 + 640 + 500]));
    assertTrue(alpha(px[719 * 1280 + 1279]) > 140);
  }

  @Test @Order(3)
  void musicStartsOnceAtFiveSeconds() throws Exception {
    frames(4800, 2);
    assertFalse(sketch.player.isPlaying());
    frames(5100, 1);
    assertTrue(sketch.player.isPlaying());
    // Paused by hand, the player must not be started again by later frames.
    sketch.player.pause();
    frames(6000, 3);
    assertFalse(sketch.player.isPlaying());
    sketch.player.play();
  }

  @Test @Order(4)
  void ballSceneRotatesWithTimeAndCameraAccelerates() throws Exception {
    frames(10000, 1);
    float z = sketch.camera_z;
    frames(10000, 3);
    // Three frames at 10000 ms each add 0.000002 * 10000 = 0.02, giving 0.06 in total.
    assertEquals(z + 3 * 0.000002f * 10000, sketch.camera_z, 1e-4);
    frames(20000, 1);
    // One frame at 20000 ms adds 0.04, so the camera is 0.1 past z.
    assertEquals(z + 0.06f + 0.04f, sketch.camera_z, 1e-4);
    for (unohdetutProfeetat.Ball ball : sketch.be.balls) {
      assertEquals(ball.speed * 20000, ball.rotate_y, 1e-6);
    }

    // Each ball in view is drawn where rotate_y about Y, then rotate_x about X, puts its centre.
    int[] shown = new int[2];
    sketch.onPost = () -> {
      PGraphics b = sketch.buf;
      b.loadPixels();
      for (unohdetutProfeetat.Ball ball : sketch.be.balls) {
        b.pushMatrix();
        b.rotateY(ball.rotate_y);
        b.rotateX(ball.rotate_x);
        int x = (int) b.screenX(ball.x, ball.y, ball.z), y = (int) b.screenY(ball.x, ball.y, ball.z);
        float depth = b.screenZ(ball.x, ball.y, ball.z);
        b.popMatrix();
        // A screen depth strictly between 0 and 1 lies between the clip planes. Only balls inside
        // the frame are counted, and each must cover a fully opaque pixel.
        if (depth > 0 && depth < 1 && x >= 0 && x < b.width && y >= 0 && y < b.height) {
          shown[0]++;
          if (alpha(b.pixels[y * b.width + x]) == 255) shown[1]++;
        }
      }
    };
    frames(20000, 1);
    sketch.onPost = null;
    assertTrue(shown[0] > 2);
    assertEquals(shown[0], shown[1]);
  }

  @Test @Order(5)
  void creditsCardMasksThenZoomsOutUntilFiftySeconds() throws Exception {
    int[] px = sketch.credits.pixels;
    assertEquals(0, alpha(px[400 * 1280 + 640]));
    // Opaque black at a corner and off to the left, while the centre stays transparent.
    assertEquals(0xff000000, px[5 * 1280 + 5]);
    assertEquals(0xff000000, px[400 * 1280 + 150]);

    frames(25000, 2);
    assertEquals(0f, sketch.credits_zoom);
    frames(40000, 2);
    // The zoom reaches 40 by 40 s and holds at 40 at 55 s.
    assertEquals(40f, sketch.credits_zoom, 1e-3);
    frames(55000, 2);
    assertEquals(40f, sketch.credits_zoom, 1e-3);
  }

  @Test @Order(6)
  void greetsFollowTheirSlots() throws Exception {
    frames(71000, 1);
    assertEquals(0, sketch.greet_index);
    frames(72500, 1);
    assertEquals(1, sketch.greet_index);
    frames(74000, 1);
    assertEquals(1, sketch.greet_index);
    frames(87500, 1);
    assertEquals(7, sketch.greet_index);
  }

  @Test @Order(7)
  void endStopsTheScene() throws Exception {
    frames(241000, 1);
    float z = sketch.camera_z;
    // Frames drawn at the same end time must not move the camera any further.
    frames(241000, 3);
    assertEquals(z, sketch.camera_z);
  }

  /**
   * Sums the source lines held by every mixer the sound system reports.
   */
  static int openSourceLines() {
    int n = 0;
    for (Mixer.Info info : AudioSystem.getMixerInfo()) {
      n += AudioSystem.getMixer(info).getSourceLines().length;
    }
    return n;
  }

  @Test @Order(8)
  void disposeClosesThePlayer() {
    int open = openSourceLines();
    assertTrue(open > 0);
    sketch.dispose();
    // Disposing the sketch must release at least one of those lines.
    assertTrue(openSourceLines() < open);
  }
}
