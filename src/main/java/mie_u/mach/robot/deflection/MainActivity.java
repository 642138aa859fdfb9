/*
 * Hosts the game view, the two reflector buttons and the time and reflector status texts, and
 * keeps four settings (time limit, reflector limit, reflector position mode, reflector type) in
 * private preferences: read on create and resume, written on pause and after the numeric dialogs.
 * Game state lives in SimpleSurfaceView; the activity reads its timeSpent, reflector and
 * isGameOver fields to show status and to decide whether the buttons are enabled. Other threads
 * report back through Handler messages or the runOnUiThread wrappers, so view changes run on the
 * main thread. What a button does depends on reflectPos: in front mode a click is queued to the
 * view, while in touched mode a release only chooses slash or backslash.
 */
package mie_u.mach.robot.deflection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity
    extends ActionBarActivity
    implements View.OnClickListener, View.OnTouchListener {

  /** Tag name for log. */
  private static final String TAG = "Deflection";

  /** Default time limit (30 seconds). */
  public static final int DEFAULT_TIME_LIMIT = 30 * 1000;
  /** Initial time limit. */
  public int timeLimit = DEFAULT_TIME_LIMIT;
  /** Default reflector limit (20). */
  public static final int DEFAULT_REFLECTOR_LIMIT = 20;
  /** Reflector limit. */
  public int reflectLimit = DEFAULT_REFLECTOR_LIMIT;
  /** Reflector position. */
  public static final int REFLECT_FRONT = 0;
  /** Reflector position. */
  public static final int REFLECT_TOUCHED = 1;
  /** Reflector position. */
  public int reflectPos = REFLECT_FRONT;
  /** Type of reflector. true:/ false:\ */
  public boolean isSlash = true;

  // Button controls.
  private Button btnSlash;
  private Button btnBkslash;

  // Status information
  private TextView textTime;
  private TextView textReflector;

  /** Sub thread handler for changing UI. */
  public Handler handler = null;
  /**
   * Values for Message.what; MES_MISS and MES_COMPLETE both end the game, and gameOver picks its
   * text by comparing against MES_MISS.
   */
  public static final int MES_STATUS = 0;
  public static final int MES_MISS = 1;
  public static final int MES_COMPLETE = 2;

  // Custom surface view.
  private SimpleSurfaceView surfaceView;

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fullscreen mode. (Hide the bar (status bar))
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Set the layout identifier as the main View.
    setContentView(R.layout.activity_main);

    // Associate the custom View.
    surfaceView = findViewById(R.id.simpleSurfaceView);
    // Associate status information.
    textTime = findViewById(R.id.textTime);
    textReflector = findViewById(R.id.textReflector);

    // Add a listener.
    btnSlash = findViewById(R.id.btnSlash);
    btnSlash.setOnClickListener(this);
    btnSlash.setOnTouchListener(this);
    btnBkslash = findViewById(R.id.btnBkslash);
    btnBkslash.setOnClickListener(this);
    btnBkslash.setOnTouchListener(this);

    // Handler
    handler = new Handler() {
      // The handler was built with no Looper argument in onCreate, so it runs on the main thread
      // and may touch views; any what value other than the three codes is ignored.
      public void handleMessage(Message msg) {
        switch (msg.what) {
        case MES_STATUS:
          showStatus();
          break;
        case MES_MISS:
        case MES_COMPLETE:
          gameOver(msg.what);
          break;
        }
      }
    };

    // Settings are loaded before the game is initialised, so the fields hold the stored values by
    // the time initGame runs.
    resumeSetting();

    // A fresh launch has no bundle and starts a new game; after recreation initGame(false) is
    // used, and onRestoreInstanceState later hands the saved bundle to the view.
    if (savedInstanceState == null) {
      surfaceView.initGame(true);
    } else {
      surfaceView.initGame(false);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();
    switch (id) {
    // Each game-starting item re-enables the buttons first, since gameOver leaves them disabled.
    case R.id.action_new:
      enableButtons(true);
      surfaceView.initGame(true);
      break;
    case R.id.action_resume:
      enableButtons(true);
      surfaceView.resumeGame();
      break;
    case R.id.time_limit:
      onSetTimeLimit();
      break;
    case R.id.reflect_limit:
      onSetReflectLimit();
      break;
    case R.id.reflect_pos:
      onSetReflectPos();
      break;
    case R.id.action_about:
      onAbout();
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /** {@inheritDoc} */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Enable buttons.
    enableButtons(!surfaceView.isGameOver);
  }

  /** {@inheritDoc} */
  @Override
  protected void onPause() {
    super.onPause();
    // This also stores reflectPos and isSlash, which the position dialog and touch handler change
    // without saving.
    saveSetting();
  }

  /** {@inheritDoc} */
  @Override
  protected void onResume() {
    super.onResume();
    resumeSetting();
  }

  /**
   * Save configuration.
   */
  private void saveSetting() {
    getPreferences(MODE_PRIVATE).edit()
        .putInt("timeLimit", timeLimit)
        .putInt("reflectLimit", reflectLimit)
        .putInt("reflectPos", reflectPos)
        .putBoolean("isSlash", isSlash)
        .commit();
  }

  /**
   * Read configuration.
   */
  private void resumeSetting() {
    // The current field values serve as defaults, so on first run the DEFAULT_ constants and
    // REFLECT_FRONT/true stay in effect.
    timeLimit = getPreferences(MODE_PRIVATE).getInt("timeLimit", timeLimit);
    reflectLimit
        = getPreferences(MODE_PRIVATE).getInt("reflectLimit", reflectLimit);
    reflectPos
        = getPreferences(MODE_PRIVATE).getInt("reflectPos", reflectPos);
    isSlash = getPreferences(MODE_PRIVATE).getBoolean("isSlash", isSlash);
  }

  /** {@inheritDoc} */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The view writes its own game state into the same bundle the activity saves.
    surfaceView.saveInstanceState(outState);
  }

  /** {@inheritDoc} */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    surfaceView.restoreInstanceState(savedInstanceState);
    // Enable buttons.
    enableButtons(!surfaceView.isGameOver);
  }

  /**
   * Show status.
   */
  public void showStatus() {
    // Adding 999 before dividing rounds the remaining milliseconds up to whole seconds: limit
    // 30000 and spent 29001 give (999 + 999) / 1000 = 1, while spent 30000 gives 999 / 1000 = 0.
    textTime.setText(getResources().getString(R.string.time,
        (timeLimit - surfaceView.timeSpent + 999) / 1000));
    // Remaining reflectors are the limit minus the count the view has used.
    textReflector.setText(getResources().getString(R.string.reflector,
        reflectLimit - surfaceView.reflector));
  }

  /**
   * Show status from another thread.
   */
  public void showStatusUI() {
    // For callers off the main thread; showStatus touches TextViews and must run on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showStatus();
      }
    });
  }

  /**
   * Show message with dialog.
   *
   * @param resID Resource ID.
   */
  public void showMessage(int resID) {
    // The dialog uses the activity title and has no buttons, so it closes by back or an outside
    // tap.
    AlertDialog.Builder bulder = new AlertDialog.Builder(this);
    bulder.setTitle(getTitle())
        .setMessage(resID)
        .show();
  }

  /**
   * When the game is over.
   *
   * @param mesID Message ID.
   */
  public void gameOver(int mesID) {
    // Show status
    showStatus();
    // Show message
    showMessage((mesID == MES_MISS)? R.string.miss:R.string.complete);
    // Disable the buttons.
    enableButtons(false);
  }

  /**
   * Game over from another thread.
   */
  public void gameOverUI(final int mesID) {
    // Same as gameOver, but posted to the UI thread so a worker thread can end the game.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        gameOver(mesID);
      }
    });
  }

  /**
   * Enable/disable the buttons.
   *
   * @param isEnable true:enable false:disable
   */
  private void enableButtons(boolean isEnable) {
    btnSlash.setEnabled(isEnable);
    btnBkslash.setEnabled(isEnable);

    // In touched mode the two buttons act as a toggle, and setPressed keeps the chosen type
    // highlighted; front mode leaves pressing to the normal button behaviour.
    if (isEnable && reflectPos == REFLECT_TOUCHED) {
      Log.d(TAG, "enableButtons isSlash = " + isSlash);
      // Show the selected reflector type as pressed.
      btnSlash.setPressed(isSlash);
      // Always the opposite of btnSlash, so exactly one button looks pressed.
      btnBkslash.setPressed(isSlash? false:true);
    }
  }

  /**
   * Set time limit.
   */
  private void onSetTimeLimit() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText editNum = new EditText(this);
    // The dialog edits seconds while timeLimit is stored in milliseconds: entering 45 stores
    // 45000.
    editNum.setText(String.valueOf(timeLimit / 1000));
    editNum.setInputType(InputType.TYPE_CLASS_NUMBER);
    builder.setTitle(R.string.time_limit)
        .setMessage(R.string.input_number)
        .setView(editNum)
        .setPositiveButton(getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // An empty or non-numeric entry throws NumberFormatException, which is swallowed,
                // so timeLimit stays as it was and the game is not restarted.
                try {
                  String strNum = editNum.getText().toString();
                  timeLimit = Integer.parseInt(strNum) * 1000;
                  saveSetting();
                  enableButtons(true);
                  // Any accepted limit starts a new game, so the new value applies from the
                  // beginning.
                  surfaceView.initGame(true);
                } catch (NumberFormatException e) {
                  // Do nothing.
                }
              }
            })
        .setNegativeButton(getResources().getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            })
        .show();
  }

  /**
   * Set reflector limit.
   */
  private void onSetReflectLimit() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText editNum = new EditText(this);
    editNum.setText(String.valueOf(reflectLimit));
    editNum.setInputType(InputType.TYPE_CLASS_NUMBER);
    builder.setTitle(R.string.reflect_limit)
        .setMessage(R.string.input_number)
        .setView(editNum)
        .setPositiveButton(getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                try {
                  String strNum = editNum.getText().toString();
                  // As with the time limit, text that fails to parse leaves reflectLimit and the
                  // running game untouched.
                  reflectLimit = Integer.parseInt(strNum);
                  saveSetting();
                  enableButtons(true);
                  surfaceView.initGame(true);
                } catch (NumberFormatException e) {
                  // Do nothing.
                }
              }
            })
        .setNegativeButton(getResources().getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            })
        .show();
  }

  /**
   * Reflector position setting.
   */
  private void onSetReflectPos() {
    // A one-element array lets the anonymous listener record the choice; reflectPos changes only
    // on OK, so Cancel keeps the old mode.
    final int[] selected = { reflectPos };

    String[] strItem = getResources().getStringArray(R.array.reflect_pos);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
    .setTitle(R.string.reflect_pos)
    .setSingleChoiceItems(strItem, selected[0],
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            selected[0] = which;
          }
        })
        .setPositiveButton(getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // The list index is stored directly, so item 0 must mean REFLECT_FRONT and item 1
                // REFLECT_TOUCHED in the reflect_pos array.
                reflectPos = selected[0];
                enableButtons(true);
                surfaceView.initGame(true);
              }
            })
            .setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .show();
  }

  /** {@inheritDoc} */
  @Override
  public void onClick(View v) {
    // Clicks only place reflectors in front mode; the view receives the button id, and -1
    // coordinates mark the event as a button press rather than a screen touch.
    if (reflectPos == REFLECT_FRONT) {
      // Pass the button event to the surface view.
      surfaceView.queueEvent(v.getId(), -1.0f, -1.0f);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // In touched mode the button release only selects the reflector type; returning true consumes
    // it, so the button's own handling and its click never run for that release.
    if (reflectPos == REFLECT_TOUCHED) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        if (v.getId() == R.id.btnSlash) {
          isSlash = true;
        } else if (v.getId() == R.id.btnBkslash) {
          isSlash = false;
        }
        // Enable buttons.
        enableButtons(!surfaceView.isGameOver);
        return true;
      }
    }

    // Other actions and front mode fall through to normal button handling, which keeps press
    // feedback and lets onClick fire.
    return false;
  }

  /**
   * Show about information.
   */
  private void onAbout() {
    (new AlertDialog.Builder(this))
        .setTitle(R.string.action_about)
        .setMessage(R.string.about)
        .setPositiveButton(getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              // No action needed; the positive button just dismisses the dialog.
              public void onClick(DialogInterface dialog, int which) {
              }
            })
        .show();
  }

}
