// Stand-in for the support library's ActionBarActivity (appcompat-v7 is served by no registry here).
// It adds nothing to android.app.Activity: every member MainActivity calls is Activity's.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
