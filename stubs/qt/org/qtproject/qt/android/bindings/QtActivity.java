// Stand-in for Qt's QtActivity: the Qt host program that loads this code can't be had here,
// so the activity it provides is a plain Activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
