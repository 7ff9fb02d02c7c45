// Stand-in for Qt's org.qtproject.qt.android.bindings.QtActivity (Qt for Android's Java bindings),
// which cannot be had here. It only gives MainActivity its Activity base; loading Qt's libraries
// and starting the Qt C++ side are not done.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
