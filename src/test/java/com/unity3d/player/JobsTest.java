package com.unity3d.player;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job that ../shared/JOBS.md lists, in its order. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	static final int PAD = 5;

	@Before public void newProcess() throws Exception { Launch.freshProcess(); ShadowLog.stream = System.out; }

	@Test public void launchSetsUpThePlayerFromTheUnityExtra() {
		UnityPlayerActivity a = Robolectric.buildActivity(UnityPlayerActivity.class,
			Launch.intent().putExtra("unity", "-force-vulkan")).setup().get();
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("-force-vulkan", a.getIntent().getStringExtra("unity"));
		FrameLayout frame = a.mUnityPlayer.getFrameLayout();
		assertSame(a, frame.getContext());
		assertSame(a.mUnityPlayer, a.getUnityPlayerConnection());
		assertSame(frame, ((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(frame.isFocused());
		assertEquals(1, Launch.logs("StartupModule").size());
	}

	@Test public void lifecycleAndInputReachThePlayer() {
		ActivityController<UnityPlayerActivity> c = Launch.controller().setup();
		UnityPlayerActivity a = c.get();
		assertEquals(Arrays.asList("create " + UnityPlayerActivity.class.getName(), "onStart ", "onResume "), Launch.logs("Unity"));
		ShadowLog.clear();
		Intent next = new Intent(Launch.intent()).putExtra("unity", "again");
		a.onNewIntent(next);
		assertSame(next, a.getIntent());
		a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
		a.onWindowFocusChanged(false);
		a.onLowMemory();
		for (int level : new int[] { ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
				ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN })
			a.onTrimMemory(level);
		a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		a.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(0, "text", 0, 0)));
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
		PermissionRequest request = new PermissionRequest();
		a.requestPermissions(request);
		a.onRequestPermissionsResult(3, new String[] { "p" }, new int[] { 0 });
		c.pause().stop().destroy();
		assertEquals(Arrays.asList("newIntent " + next, "configurationChanged " + a.getResources().getConfiguration().orientation,
			"windowFocusChanged false", "onTrimMemory Critical", "onTrimMemory Medium", "onTrimMemory High", "onTrimMemory Critical",
			"onKeyDown 29", "onKeyUp 29", "injectEvent 2", "onTouchEvent 0", "onGenericMotionEvent 7",
			"addPermissionRequest " + request, "permissionResponse 3 [p] [0]", "onPause ", "onStop ", "destroy "), Launch.logs("Unity"));
		a.onUnityPlayerUnloaded();
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	static void tilt(int degrees) {
		// OrientationEventListener turns gravity in the screen plane into degrees clockwise.
		double t = Math.toRadians(90 - degrees);
		SensorManager sm = (SensorManager)Launch.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
			.setValues(new float[] { (float)(-9.8 * Math.cos(t)), (float)(9.8 * Math.sin(t)), 0f }).build());
	}

	static void rotate(int rotation) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		ShadowLooper.idleMainLooper();
	}

	static void addAccelerometer() {
		shadowOf((SensorManager)Launch.app().getSystemService(Context.SENSOR_SERVICE))
			.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test public void landscapeIsAskedThenLocked() {
		addAccelerometer();
		ActivityController<UnityPlayerActivity> c = Launch.controller().setup();
		UnityPlayerActivity a = c.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
		rotate(Surface.ROTATION_90);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
		tilt(90);	// held in the other landscape
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
		c.pause();
		assertTrue(shadowOf((SensorManager)a.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
		rotate(Surface.ROTATION_270);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
	}

	static void modes(float... rates) {
		List<Display.Mode> list = new ArrayList<>();
		for (int i = 0; i < rates.length; i++) list.add(new Display.Mode(i + 1, 320, 470, rates[i]));
		list.add(new Display.Mode(rates.length + 1, 640, 940, 30f));	// another resolution
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, list.toArray(new Display.Mode[0]));
	}

	@Test public void frameRatePicksTheDisplayMode() {
		modes(60f, 90f, 120f);
		UnityPlayerActivity a = Launch.start();
		assertEquals(1, a.getWindow().getAttributes().preferredDisplayModeId);
		assertFalse(a.getWindow().getFrameRateBoostOnTouchEnabled());
		assertArrayEquals(new float[] { 60f, 90f, 120f }, a.ckRefreshRates(), 0f);
		a.ckSetFrameRate(45);
		ShadowLooper.idleMainLooper();
		assertEquals(2, a.getWindow().getAttributes().preferredDisplayModeId);
		ShadowLog.clear();
		a.onWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		assertTrue(Launch.logs("CkRefreshRate").contains("display mode 2 (90.0 Hz) for 45 fps"));
		assertEquals(1, shadowOf(surface(a)).getFakeSurfaceHolder().getCallbacks().size());
	}

	static android.view.SurfaceView surface(UnityPlayerActivity a) {
		return (android.view.SurfaceView)a.mUnityPlayer.getFrameLayout().getChildAt(0);
	}

	@Test public void assetIsReadAsUtf8() {
		assertEquals("Texte d\u2019essai: caf\u00e9 \u2713\n", Launch.start().ckAsset("ck-test.txt"));
	}

	static File file(String name, String text) throws Exception {
		File f = new File(Launch.files(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static final Uri ROW = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");	// the first insert

	static ByteArrayOutputStream downloadRow(UnityPlayerActivity a) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(a.getContentResolver()).registerOutputStream(ROW, out);
		return out;
	}

	@Test public void saveGoesToDownload() throws Exception {
		UnityPlayerActivity a = Launch.start();
		ByteArrayOutputStream out = downloadRow(a);
		assertEquals("Download/world.zip", a.ckPublishDownload(file("w.zip", "zip bytes").getPath(), "world.zip", "application/zip"));
		assertEquals("zip bytes", out.toString("UTF-8"));
		android.content.ContentValues asked = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("world.zip", asked.getAsString(MediaStore.Downloads.DISPLAY_NAME));
		assertEquals(1, (int)asked.getAsInteger(MediaStore.Downloads.IS_PENDING));
		assertEquals(0, (int)shadowOf(a.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
	}

	static void exit(int reason, int importance, byte[] trace) {
		ActivityManager am = (ActivityManager)Launch.app().getSystemService(Context.ACTIVITY_SERVICE);
		ShadowActivityManager.ApplicationExitInfoBuilder b = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
			.setReason(reason).setImportance(importance).setTimestamp(System.currentTimeMillis()).setDescription("test exit");
		if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace));
		shadowOf(am).addApplicationExitInfo(b.build());
	}

	@Test public void startupFailureIsReported() throws Exception {
		file("ck-booting", "");
		file("ck-log.txt", "log");
		exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, Launch.tombstone("UnityMain", "/data/app/lib/libunity.so"));
		ActivityController<UnityPlayerActivity> c = Launch.controller().create();
		ByteArrayOutputStream out = downloadRow(c.get());
		c.start().postCreate(null).resume().visible();
		Launch.join("CkStartup");
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
		}
		assertTrue(out.size() > 0);
		assertEquals(Arrays.asList("startup.txt", "ck-log.txt", "exit-0.tombstone.pb", "logcat-crash.txt"), entries);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Download/CoreKeeper-startup-crash-"));
		assertTrue(new File(Launch.files(), "ck-booting").exists());
	}
}
