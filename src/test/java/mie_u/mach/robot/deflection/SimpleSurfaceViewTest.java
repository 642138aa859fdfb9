/*
 * Tests the board directly. Reflection calls processEvent and moveBall one step at a time with no
 * loop running, lay places the ball, and cells are written straight into the live column arrays.
 * Codes 2 and 3 mark the "/" and "\" reflectors. The time-limit and sound tests start the real
 * loop with a surface and wait on it. The drawing test swaps the private surfaceHolder for a Proxy
 * whose lockCanvas returns a canvas backed by a bitmap, then reads pixels from that bitmap.
 */
package mie_u.mach.robot.deflection;

import static mie_u.mach.robot.deflection.MainActivityTest.assertButtons;
import static mie_u.mach.robot.deflection.MainActivityTest.await;
import static mie_u.mach.robot.deflection.MainActivityTest.board;
import static mie_u.mach.robot.deflection.MainActivityTest.call;
import static mie_u.mach.robot.deflection.MainActivityTest.createSurface;
import static mie_u.mach.robot.deflection.MainActivityTest.destroySurface;
import static mie_u.mach.robot.deflection.MainActivityTest.field;
import static mie_u.mach.robot.deflection.MainActivityTest.idle;
import static mie_u.mach.robot.deflection.MainActivityTest.launch;
import static mie_u.mach.robot.deflection.MainActivityTest.lay;
import static mie_u.mach.robot.deflection.MainActivityTest.point;
import static mie_u.mach.robot.deflection.MainActivityTest.sizeSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The board: placing reflectors, the ball's rules, the limits, drawing and sounds. */
@RunWith(RobolectricTestRunner.class)
public class SimpleSurfaceViewTest {
  static final int CH_TARGET = MainActivityTest.CH_TARGET;
  static final int CH_SLASH = 2;
  static final int CH_BKSLASH = 3;

  static boolean played(SimpleSurfaceView view, int resId) throws Exception {
    // Robolectric's SoundPool shadow records which resources were played.
    return shadowOf((SoundPool) field(view, "soundPool")).wasResourcePlayed(resId);
  }

  static void touch(View view, float x, float y) {
    // An ACTION_UP at (x, y) with down and event times of 0 and no meta state.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
  }

  static void assertBall(SimpleSurfaceView view, int x, int y, int dx, int dy) {
    assertEquals(new Point(x, y), point(view, "pos"));
    assertEquals(new Point(dx, dy), point(view, "dlt"));
  }

  static void assertGameOverWith(MainActivity activity, int message) {
    idle();
    assertEquals(activity.getString(message),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertButtons(activity, false);
  }

  @Test
  public void buttonPlacesItsReflectorInFrontOfTheBallOnAnEmptyCell() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    // Heading (0, 1) from (10, 10), the cell in front is (10, 11).
    Bundle state = lay(view, 10, 10, 0, 1);
    activity.findViewById(R.id.btnSlash).performClick();
    call(view, "processEvent");
    // The second press aims at the same cell, which is now taken, so the "/" stays and only one
    // reflector counts.
    activity.findViewById(R.id.btnBkslash).performClick();
    call(view, "processEvent");
    idle();
    assertEquals(CH_SLASH, state.getIntArray("field10")[11]);
    assertEquals(1, view.reflector);
    // One of the 20 reflectors is used, so 19 remain.
    assertEquals(activity.getString(R.string.reflector, 19),
        ((TextView) activity.findViewById(R.id.textReflector)).getText().toString());
  }

  @Test
  public void touchPlacesThePickedReflectorOnTheTouchedCellOnly() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    activity.reflectPos = MainActivity.REFLECT_TOUCHED;
    // Touching a button picks its reflector and shows the button as pressed.
    touch(activity.findViewById(R.id.btnBkslash), 1, 1);
    assertFalse(activity.isSlash);
    assertTrue(activity.findViewById(R.id.btnBkslash).isPressed());
    assertFalse(activity.findViewById(R.id.btnSlash).isPressed());
    Bundle state = lay(view, 10, 10, 0, 1);
    // Portrait: 24-pixel blocks, the grid from y 24; block (3, 4) is field (4, 5).
    sizeSurface(view, 480, 720);
    touch(view, 77, 125);
    call(view, "processEvent");
    // (5, 5) lies above the grid, which starts at y 24, so this touch places nothing.
    touch(view, 5, 5);
    call(view, "processEvent");
    // Landscape: block (2, 3) is field (20 - 3, 2 + 1).
    sizeSurface(view, 672, 480);
    // With integer division, 53 / 24 = 2 and 77 / 24 = 3 give block (2, 3).
    touch(view, 53, 77);
    call(view, "processEvent");
    assertEquals(CH_BKSLASH, state.getIntArray("field4")[5]);
    assertEquals(CH_BKSLASH, state.getIntArray("field17")[3]);
    // Two reflectors in all: the touch at (5, 5) placed none.
    assertEquals(2, view.reflector);
  }

  @Test
  public void reflectorsTurnTheBallAndWallsSendItBack() throws Exception {
    SimpleSurfaceView view = board(launch());
    Bundle state = lay(view, 10, 10, 0, 1);
    state.getIntArray("field10")[11] = CH_SLASH;
    state.getIntArray("field8")[11] = CH_BKSLASH;
    // One step passes through the "/" at (10, 11), turning down (0, 1) into left (-1, 0), and ends
    // at (9, 11); the next step, through the "\" at (8, 11), turns left into up (0, -1) and ends
    // at (8, 10).
    call(view, "moveBall");
    assertBall(view, 9, 11, -1, 0);
    call(view, "moveBall");
    assertBall(view, 8, 10, 0, -1);
    lay(view, 1, 5, -1, 0);
    // At column 1 moving left, the wall reverses the ball to (1, 0) and it stays at (1, 5).
    call(view, "moveBall");
    assertBall(view, 1, 5, 1, 0);
    lay(view, 5, 28, 0, 1);
    // From (5, 28) heading down, two steps end at (5, 27) heading up.
    call(view, "moveBall");
    call(view, "moveBall");
    assertBall(view, 5, 27, 0, -1);
  }

  @Test
  public void hitTargetsAreClearedAndTheLastCompletesTheGame() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    int[] column = lay(view, 10, 10, 0, 1).getIntArray("field10");
    column[11] = column[12] = CH_TARGET;
    // The target count is set to 2 to match the two targets written into the cleared board.
    view.target = 2;
    call(view, "moveBall");
    assertEquals(0, column[11]);
    assertEquals(1, view.target);
    assertFalse(view.isGameOver);
    assertTrue(played(view, R.raw.po));
    // The second move clears the last target, which ends the game as complete with the "pinpon"
    // sound.
    call(view, "moveBall");
    assertTrue(view.isGameOver);
    assertTrue(played(view, R.raw.pinpon));
    assertGameOverWith(activity, R.string.complete);
  }

  @Test
  public void reflectorLimitEndsTheGameAsAMissAndZeroMeansNone() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    lay(view, 10, 10, 0, 1);
    // A limit of 0 means no limit, so placing a reflector does not end the game.
    activity.reflectLimit = 0;
    activity.findViewById(R.id.btnSlash).performClick();
    call(view, "processEvent");
    assertFalse(view.isGameOver);
    activity.reflectLimit = 2;
    // Moving the ball on gives the next reflector an empty cell, and that second placement reaches
    // the limit of 2.
    call(view, "moveBall");
    activity.findViewById(R.id.btnSlash).performClick();
    call(view, "processEvent");
    assertTrue(view.isGameOver);
    assertTrue(played(view, R.raw.buzzer2));
    assertGameOverWith(activity, R.string.miss);
  }

  @Test
  public void timeLimitEndsTheGameAsAMissAndZeroMeansNone() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    activity.timeLimit = 0;
    // 60000 ms already spent would pass any nonzero limit; waiting for 200 ms more shows that a
    // limit of 0 never ends the game.
    view.timeSpent = 60000;
    createSurface(view, 480, 672);
    await(() -> view.timeSpent >= 60200);
    assertFalse(view.isGameOver);
    // 1000 ms is already exceeded, so the running loop ends the game.
    activity.timeLimit = 1000;
    await(() -> view.isGameOver);
    // The loop is stopped before the dialog is read from the main thread.
    destroySurface(view);
    assertGameOverWith(activity, R.string.miss);
  }

  @Test
  public void soundsPlayAfterTheSurfaceIsCreatedAgain() throws Exception {
    SimpleSurfaceView view = board(launch());
    createSurface(view, 480, 672);
    destroySurface(view);
    // A target is put right in front of the ball while no surface exists.
    lay(view, 10, 10, 0, 1).getIntArray("field10")[11] = CH_TARGET;
    createSurface(view, 480, 672);
    await(() -> played(view, R.raw.po));
    // The hit clears one of the 5 launch targets, leaving 4.
    assertEquals(4, view.target);
    assertTrue(played(view, R.raw.po));
    destroySurface(view);
  }

  /**
   * Native graphics make the canvas really paint, so the test can read pixels.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void framesShowBallAndReflectorsAndLeaveTheCanvasAsFound() throws Exception {
    SimpleSurfaceView view = board(launch());
    lay(view, 3, 4, 0, 1).getIntArray("field6")[7] = CH_SLASH;
    Field holder = SimpleSurfaceView.class.getDeclaredField("surfaceHolder");
    holder.setAccessible(true);
    for (boolean portrait : new boolean[] { true, false }) {
      Bitmap bitmap = Bitmap.createBitmap(portrait ? 480 : 672, portrait ? 672 : 480,
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Every SurfaceHolder method other than lockCanvas returns null, including
      // unlockCanvasAndPost.
      holder.set(view, Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { SurfaceHolder.class },
          (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null));
      sizeSurface(view, bitmap.getWidth(), bitmap.getHeight());
      call(view, "draw");
      // A save count of 1 means that every save during the frame was matched by a restore.
      assertEquals(1, canvas.getSaveCount());
      // Blocks are 24 pixels; landscape shows field (x, y) at block (y - 1, 20 - x).
      int ball = bitmap.getPixel(portrait ? 60 : 84, portrait ? 84 : 420);
      assertEquals(255, Color.alpha(ball));
      assertTrue(Color.red(ball) > Color.blue(ball));
      // The cell at (300, 300) is empty, so nothing is painted there.
      assertEquals(0, Color.alpha(bitmap.getPixel(300, 300)));
      // "/" runs from bottom left to top right; turned -90 degrees it runs from top left.
      int slashEnd = bitmap.getPixel(portrait ? 122 : 146, portrait ? 165 : 338);
      int otherCorner = bitmap.getPixel(portrait ? 122 : 146, portrait ? 146 : 357);
      assertTrue(Color.blue(slashEnd) > 150 && Color.alpha(slashEnd) == 255);
      assertEquals(0, Color.alpha(otherCorner));
    }
  }
}
