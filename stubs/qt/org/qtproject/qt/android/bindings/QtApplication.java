// Stand-in for Qt's org.qtproject.qt.android.bindings.QtApplication (Qt for Android's Java
// bindings), which cannot be had here. It only gives DrateLioApp its Application base.
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
