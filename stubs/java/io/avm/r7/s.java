/*
 * Stand-in for an outside start-up module that can't be had: the activity calls it once in
 * onCreate. It logs one line and does nothing else.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public class s {
	public static void g(Activity activity) {
		Log.i("StartupModule", "start-up module called by " + activity.getClass().getName());
	}
}
