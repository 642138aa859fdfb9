/*
 * Tests the options menu, the three setting dialogs, the saved preferences and recreation. select
 * clicks a menu item through the activity's shadow and takes the newest AlertDialog, and answer
 * types into that dialog's EditText and presses one of its buttons. endByReflectorLimit ends a
 * game with no running loop: it sets a limit of 1 and places one reflector by calling processEvent
 * directly. fieldOf snapshots the board so that a test can compare it before and after an action.
 */
package mie_u.mach.robot.deflection;

import static mie_u.mach.robot.deflection.MainActivityTest.assertButtons;
import static mie_u.mach.robot.deflection.MainActivityTest.board;
import static mie_u.mach.robot.deflection.MainActivityTest.call;
import static mie_u.mach.robot.deflection.MainActivityTest.idle;
import static mie_u.mach.robot.deflection.MainActivityTest.launch;
import static mie_u.mach.robot.deflection.MainActivityTest.lay;
import static mie_u.mach.robot.deflection.MainActivityTest.point;
import static mie_u.mach.robot.deflection.MainActivityTest.state;
import static mie_u.mach.robot.deflection.MainActivityTest.targets;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu, the settings and recreation. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

  static AlertDialog select(MainActivity activity, int itemId) {
    shadowOf(activity).clickMenuItem(itemId);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Answers a limit dialog with text and the button; returns the number it showed. */
  static String answer(MainActivity activity, int itemId, String text, int button) {
    AlertDialog dialog = select(activity, itemId);
    // The limit dialogs use an EditText as their whole custom view.
    EditText number = (EditText) shadowOf(dialog).getView();
    // Read before the text is replaced, so the test sees the limit the dialog started with.
    String shown = number.getText().toString();
    number.setText(text);
    dialog.getButton(button).performClick();
    // Lets any work posted by the button's handler finish before the caller asserts.
    idle();
    return shown;
  }

  static int[][] fieldOf(SimpleSurfaceView view) {
    // Takes all 22 columns, 0 to 21, wider than the 1 to 20 that lay clears; clone keeps the
    // snapshot fixed when the live arrays change.
    int[][] field = new int[22][];
    for (int i = 0; i < 22; i++) {
      field[i] = state(view).getIntArray("field" + i).clone();
    }
    return field;
  }

  static MainActivity endByReflectorLimit(MainActivity activity) throws Exception {
    // With a limit of 1, the first reflector placed reaches it.
    activity.reflectLimit = 1;
    activity.findViewById(R.id.btnSlash).performClick();
    // The click alone does not place the reflector; processEvent does, as the board tests show.
    call(board(activity), "processEvent");
    idle();
    return activity;
  }

  @Test
  public void newGameLaysANewBoardAndResetsTheGame() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    // The ball at (10, 10) heading down leaves an empty cell (10, 11) for the reflector.
    lay(view, 10, 10, 0, 1);
    endByReflectorLimit(activity);
    assertFalse(activity.findViewById(R.id.btnSlash).isEnabled());
    select(activity, R.id.action_new);
    assertEquals(5, targets(view));
    assertEquals(0, view.reflector);
    assertFalse(view.isGameOver);
    assertButtons(activity, true);
  }

  @Test
  public void resumeGivesBackTheStartingBoard() throws Exception {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    int[][] start = fieldOf(view);
    Point ball = point(view, "pos");
    // Changes the board, the ball and the clock, so resume has something to undo.
    activity.findViewById(R.id.btnSlash).performClick();
    call(view, "processEvent");
    call(view, "moveBall");
    view.timeSpent = 5000;
    select(activity, R.id.action_resume);
    // Resume brings back the same cells and ball position as at launch, with the reflector count
    // and the time at 0.
    assertArrayEquals(start, fieldOf(view));
    assertEquals(ball, point(view, "pos"));
    assertEquals(0, view.reflector);
    assertEquals(0, view.timeSpent);
  }

  @Test
  public void timeLimitDialogSetsSavesAndStartsANewGameOnANumberOnly() {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    view.reflector = 3;
    // The dialog shows seconds ("30") while timeLimit holds milliseconds (30000); empty text with
    // OK changes nothing.
    assertEquals("30", answer(activity, R.id.time_limit, "", DialogInterface.BUTTON_POSITIVE));
    // Cancel ignores the typed 45, and the reflector count of 3 shows that no new game started.
    answer(activity, R.id.time_limit, "45", DialogInterface.BUTTON_NEGATIVE);
    assertEquals(30000, activity.timeLimit);
    assertEquals(3, view.reflector);
    // OK with 45 stores 45 × 1000 = 45000 ms, saves it, and starts a new game, so the reflector
    // count drops from 3 to 0.
    answer(activity, R.id.time_limit, "45", DialogInterface.BUTTON_POSITIVE);
    assertEquals(45000, activity.timeLimit);
    assertEquals(45000, activity.getPreferences(Context.MODE_PRIVATE).getInt("timeLimit", 0));
    assertEquals(0, view.reflector);
  }

  @Test
  public void reflectorLimitDialogSetsSavesAndStartsANewGameOnANumberOnly() {
    MainActivity activity = launch();
    SimpleSurfaceView view = board(activity);
    view.reflector = 3;
    // "x7" is not a number, so the limit stays at 20 and the game is kept.
    assertEquals("20", answer(activity, R.id.reflect_limit, "x7", DialogInterface.BUTTON_POSITIVE));
    assertEquals(20, activity.reflectLimit);
    assertEquals(3, view.reflector);
    answer(activity, R.id.reflect_limit, "7", DialogInterface.BUTTON_POSITIVE);
    assertEquals(7, activity.reflectLimit);
    assertEquals(7, activity.getPreferences(Context.MODE_PRIVATE).getInt("reflectLimit", 0));
    assertEquals(0, view.reflector);
  }

  @Test
  public void reflectorPositionDialogAppliesTheChoiceOnOk() {
    MainActivity activity = launch();
    board(activity).reflector = 3;
    AlertDialog dialog = select(activity, R.id.reflect_pos);
    // Picking the list item alone does not apply it; the OK press below does, and it also starts a
    // new game.
    shadowOf(dialog).clickOnItem(MainActivity.REFLECT_TOUCHED);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(MainActivity.REFLECT_TOUCHED, activity.reflectPos);
    assertEquals(0, board(activity).reflector);
  }

  @Test
  public void aboutShowsTheAboutText() {
    MainActivity activity = launch();
    assertEquals(activity.getString(R.string.about),
        shadowOf(select(activity, R.id.action_about)).getMessage().toString());
  }

  @Test
  public void settingsWrittenOnPauseAreReadByANewStart() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    activity.timeLimit = 12000;
    activity.reflectLimit = 9;
    activity.reflectPos = MainActivity.REFLECT_TOUCHED;
    activity.isSlash = false;
    // Pausing writes the settings; the activity is then destroyed so the next launch can only read
    // them from the preferences.
    controller.pause().stop().destroy();
    MainActivity again = launch();
    assertEquals(12000, again.timeLimit);
    assertEquals(9, again.reflectLimit);
    assertEquals(MainActivity.REFLECT_TOUCHED, again.reflectPos);
    assertFalse(again.isSlash);
  }

  @Test
  public void recreationKeepsTheGameAndItsEnd() throws Exception {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    SimpleSurfaceView view = board(endByReflectorLimit(controller.get()));
    int[][] field = fieldOf(view);
    Point ball = point(view, "pos");
    // Recreation builds a new activity and view, and the saved state must carry over the field,
    // the ball, the reflector count, the ended game and the disabled buttons.
    controller.recreate();
    idle();
    SimpleSurfaceView again = board(controller.get());
    assertNotSame(view, again);
    assertArrayEquals(field, fieldOf(again));
    assertEquals(ball, point(again, "pos"));
    assertEquals(1, again.reflector);
    assertTrue(again.isGameOver);
    assertButtons(controller.get(), false);
  }
}
