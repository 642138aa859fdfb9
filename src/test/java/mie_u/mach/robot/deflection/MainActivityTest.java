/*
 * Robolectric tests of the app's start, plus helpers that the other test classes import
 * statically. launch builds MainActivity through setup and drains the main looper. The board's
 * game state is read by saving it into a fresh Bundle, and lay rewrites that Bundle and restores
 * it to set up a scenario. The surface helpers call every callback registered on Robolectric's
 * fake holder to start, size and end the game loop. The loop runs on its own thread, so await
 * polls for its effects.
 */
package mie_u.mach.robot.deflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/** The start: launches MainActivity as Android does and gives its board a surface. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A cell holding 1 is a target; targets counts these cells.
   */
  static final int CH_TARGET = 1;

  static MainActivity launch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the work posted to the main thread during setup, so assertions see the laid-out views
    // and texts.
    idle();
    return activity;
  }

  static SimpleSurfaceView board(MainActivity activity) {
    return activity.findViewById(R.id.simpleSurfaceView);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The view's game state, as it saves it; field columns and points are the live ones. */
  static Bundle state(SimpleSurfaceView view) {
    Bundle state = new Bundle();
    view.saveInstanceState(state);
    return state;
  }

  static Point point(SimpleSurfaceView view, String key) {
    // Copies the Point, so the snapshot does not follow later moves of the ball.
    return new Point((Point) state(view).getParcelable(key));
  }

  static Object field(Object owner, String name) throws Exception {
    // getDeclaredField only searches the owner's own class, so the field must be declared on the
    // view itself, not on a superclass.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static Object call(Object owner, String name) throws Exception {
    Method method = owner.getClass().getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(owner);
  }

  static int targets(SimpleSurfaceView view) {
    int targets = 0;
    // Only columns 1 to 20 and rows 1 to 28 are counted.
    for (int x = 1; x <= 20; x++) {
      for (int y = 1; y <= 28; y++) {
        // The state is saved again for each cell, so one count saves it 20 × 28 = 560 times.
        targets += state(view).getIntArray("field" + x)[y] == CH_TARGET ? 1 : 0;
      }
    }
    return targets;
  }

  /** Lays an empty board with the ball at (x, y) going (dx, dy); returns the live state. */
  static Bundle lay(SimpleSurfaceView view, int x, int y, int dx, int dy) {
    Bundle state = state(view);
    for (int i = 1; i <= 20; i++) {
      // Clears indices 1 to 28 (toIndex 29 is exclusive) of each column and leaves index 0 alone;
      // the arrays are the live ones, so this empties the board itself.
      Arrays.fill(state.getIntArray("field" + i), 1, 29, 0);
    }
    state.putParcelable("pos", new Point(x, y));
    state.putParcelable("dlt", new Point(dx, dy));
    // Restoring applies the new ball position and direction from the same Bundle.
    view.restoreInstanceState(state);
    return state;
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits, at most five seconds, for the game loop to make the condition hold. */
  static void await(Condition condition) throws Exception {
    long until = System.currentTimeMillis() + 5000;
    // The condition is checked before each 10 ms sleep; on timeout this returns quietly and the
    // caller's next assertion reports the failure.
    while (!condition.holds() && System.currentTimeMillis() < until) {
      Thread.sleep(10);
    }
  }

  static void assertButtons(MainActivity activity, boolean enabled) {
    assertEquals(enabled, activity.findViewById(R.id.btnSlash).isEnabled());
    assertEquals(enabled, activity.findViewById(R.id.btnBkslash).isEnabled());
  }

  static ShadowSurfaceView.FakeSurfaceHolder holder(SimpleSurfaceView view) {
    return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
  }

  /** The host's part: the surface is created, so the game loop starts, and sized. */
  static void createSurface(SimpleSurfaceView view, int width, int height) {
    // Each registered callback is told of creation, including the view's own.
    for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
      callback.surfaceCreated(holder(view));
    }
    sizeSurface(view, width, height);
  }

  static void sizeSurface(SimpleSurfaceView view, int width, int height) {
    for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
      callback.surfaceChanged(holder(view), PixelFormat.RGBA_8888, width, height);
    }
  }

  /** The host destroys the surface; the game loop has ended when surfaceDestroyed returns. */
  static void destroySurface(SimpleSurfaceView view) throws Exception {
    // The thread is read before the callbacks run, so the check applies to the loop that was
    // running; null means no loop was started and nothing is checked.
    Thread loop = (Thread) field(view, "thread");
    for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
      callback.surfaceDestroyed(holder(view));
    }
    if (loop != null) {
      assertFalse(loop.isAlive());
    }
  }

  @Test
  public void startShowsANewGameAndTheLoopMovesTheBall() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(activity.getString(R.string.time, 30),
        ((TextView) activity.findViewById(R.id.textTime)).getText().toString());
    assertEquals(activity.getString(R.string.reflector, 20),
        ((TextView) activity.findViewById(R.id.textReflector)).getText().toString());
    assertButtons(activity, true);
    Point ball = point(view, "pos");
    // A new game lays 5 targets, and none of them is in the ball's column.
    assertEquals(5, targets(view));
    for (int y = 1; y <= 28; y++) {
      assertNotEquals(CH_TARGET, state(view).getIntArray("field" + ball.x)[y]);
    }

    // 480 × 672 divides into 20 × 28 blocks of 24 pixels.
    createSurface(view, 480, 672);
    await(() -> !point(view, "pos").equals(ball));
    destroySurface(view);
    assertNotEquals(ball, point(view, "pos"));
    // The loop adds to timeSpent while it runs.
    assertTrue(view.timeSpent > 0);
  }
}
