/*
 * Stand-in for the device's home screen (Android is a host and is not rebuilt): the start of the
 * app. It asks the package manager for the app's MAIN/LAUNCHER activity, launches it under
 * Robolectric with that intent (with a "unity" extra when -Dunity=... is given), takes it through
 * create, start, resume and window focus, prints the app's log to stdout, then pauses, stops and
 * destroys it. It is not a test, and the test suite does not run it.
 */
package launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(HomeScreen.class, "launch"));
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test public void launch() throws Exception {
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo home = app.getPackageManager().resolveActivity(main, 0);
		if (home == null) throw new IllegalStateException("no launcher activity in " + app.getPackageName());
		Intent launch = new Intent(main).setClassName(home.activityInfo.packageName, home.activityInfo.name)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String unity = System.getProperty("unity", "");
		if (!unity.isEmpty()) launch.putExtra("unity", unity);
		System.out.println("home screen: launching " + home.activityInfo.name);
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(
			Class.forName(home.activityInfo.name).asSubclass(Activity.class), launch);
		activity.create().start().postCreate(null).resume().postResume().visible().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		activity.pause().stop().destroy();
		System.out.println("home screen: closed " + home.activityInfo.name);
	}
}
