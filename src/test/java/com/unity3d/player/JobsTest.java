/*
 * Drives UnityPlayerActivity under Robolectric through each job it offers, end to end: launch,
 * lifecycle and input forwarding, orientation locking, display mode choice, assets, Download
 * publishing, startup crash reports, logcat, thermal status, haptics, gamepad polling, mouse use,
 * zip picking, restart and LAN locks. Before every test, Launch.freshProcess resets the activity's
 * static fields, so no value carries over from an earlier test. Each test fakes system state
 * through Robolectric shadows, launches through Launch's launcher intent, and then checks the
 * activity's ck methods, its static fields, log lines under tags such as "Unity", and the shadows.
 * RulesTest reuses the static helpers declared here through a static import.
 */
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job that ../shared/JOBS.md lists, in its order. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Device id of the fake gamepad; PAD + 1 and PAD + 2 are further pads added later, and
	 * RulesTest uses the same id.
	 */
	static final int PAD = 5;

	/**
	 * Static fields of the activity would otherwise keep values written by an earlier test in the
	 * same JVM, such as pad counts or pick state.
	 */
	@Before public void newProcess() throws Exception { Launch.freshProcess(); }

	@Test public void launchSetsUpThePlayerFromTheUnityExtra() {
		// setup() runs create, start, postCreate, resume and visible, so the extra has reached the
		// player before any assertion runs.
		UnityPlayerActivity a = Robolectric.buildActivity(UnityPlayerActivity.class,
			Launch.intent().putExtra("unity", "-force-vulkan")).setup().get();
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("-force-vulkan", a.getIntent().getStringExtra("unity"));
		// The first "Unity" line records the activity class together with the extra, which shows
		// the extra was read at create.
		assertEquals("create " + UnityPlayerActivity.class.getName() + " unity=-force-vulkan", Launch.logs("Unity").get(0));
		FrameLayout frame = a.mUnityPlayer.getFrameLayout();
		assertSame(a, frame.getContext());
		assertSame(a.mUnityPlayer, a.getUnityPlayerConnection());
		// The player's frame must be the first child of the window's content view and must hold
		// focus, so that keys reach it.
		assertSame(frame, ((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(frame.isFocused());
		// Exactly one StartupModule line is expected for each launch.
		assertEquals(1, Launch.logs("StartupModule").size());
	}

	@Test public void lifecycleAndInputReachThePlayer() {
		ActivityController<UnityPlayerActivity> c = Launch.controller().setup();
		UnityPlayerActivity a = c.get();
		// With no "unity" extra, the create line shows "unity=null"; setup() then adds onStart and
		// onResume.
		assertEquals(Arrays.asList("create " + UnityPlayerActivity.class.getName() + " unity=null", "onStart ", "onResume "), Launch.logs("Unity"));
		// The log is cleared so that the long list checked below starts at onNewIntent.
		ShadowLog.clear();
		Intent next = new Intent(Launch.intent()).putExtra("unity", "again");
		// onNewIntent must also replace the activity's intent, because getIntent is expected to
		// return next.
		a.onNewIntent(next);
		assertSame(next, a.getIntent());
		a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
		a.onWindowFocusChanged(false);
		a.onLowMemory();
		// onLowMemory plus these four levels make five calls but only four onTrimMemory lines are
		// expected, so one of the calls forwards nothing; RUNNING_MODERATE and RUNNING_LOW must
		// arrive as Medium and High.
		for (int level : new int[] { ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
				ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN })
			a.onTrimMemory(level);
		// KEYCODE_A is 29, which matches "onKeyDown 29" and "onKeyUp 29" below.
		a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		a.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// A KeyEvent built from a string has action ACTION_MULTIPLE (2); it must be consumed and
		// is logged as "injectEvent 2".
		assertTrue(a.dispatchKeyEvent(new KeyEvent(0, "text", 0, 0)));
		// Touch and hover are logged by action code: 0 for ACTION_DOWN and 7 for
		// ACTION_HOVER_MOVE.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
		PermissionRequest request = new PermissionRequest();
		// The request object is logged through its toString, so the expected line uses the same
		// instance.
		a.requestPermissions(request);
		a.onRequestPermissionsResult(3, new String[] { "p" }, new int[] { 0 });
		// Pause, stop and destroy close the expected list, and each is logged with an empty
		// argument.
		c.pause().stop().destroy();
		assertEquals(Arrays.asList("newIntent " + next, "configurationChanged " + a.getResources().getConfiguration().orientation,
			"windowFocusChanged false", "onTrimMemory Critical", "onTrimMemory Medium", "onTrimMemory High", "onTrimMemory Critical",
			"onKeyDown 29", "onKeyUp 29", "injectEvent 2", "onTouchEvent 0", "onGenericMotionEvent 7",
			"addPermissionRequest " + request, "permissionResponse 3 [p] [0]", "onPause ", "onStop ", "destroy "), Launch.logs("Unity"));
		// Once the player unloads, the activity is expected to move its task to the back instead
		// of finishing.
		a.onUnityPlayerUnloaded();
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	/**
	 * Worked numbers: tilt(0) gives t = 90 degrees, so the values are (0, 9.8, 0) and the device
	 * is upright; tilt(90) gives t = 0, so they are (-9.8, 0, 0). The listener negates x and y and
	 * takes 90 minus atan2, which returns exactly the degrees passed in.
	 */
	static void tilt(int degrees) {
		// OrientationEventListener turns gravity in the screen plane into degrees clockwise.
		double t = Math.toRadians(90 - degrees);
		// The application's SensorManager is used; the shadow delivers the event only to listeners
		// registered at that moment, which the paused case relies on.
		SensorManager sm = (SensorManager)Launch.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
			.setValues(new float[] { (float)(-9.8 * Math.cos(t)), (float)(9.8 * Math.sin(t)), 0f }).build());
	}

	/**
	 * Sets the rotation of the default display, then idles the main looper so that display-change
	 * callbacks run before the caller asserts.
	 */
	static void rotate(int rotation) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The accelerometer must be added before launch so that the activity, and getDefaultSensor in
	 * tilt, can find it.
	 */
	static void addAccelerometer() {
		shadowOf((SensorManager)Launch.app().getSystemService(Context.SENSOR_SERVICE))
			.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test public void landscapeIsAskedThenLocked() {
		addAccelerometer();
		ActivityController<UnityPlayerActivity> c = Launch.controller().setup();
		UnityPlayerActivity a = c.get();
		// Before the display has turned, the activity only asks for either user landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
		rotate(Surface.ROTATION_90);
		// Once the display sits at ROTATION_90, the orientation is locked there.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A portrait request made from outside must not break the lock.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
		tilt(90);	// held in the other landscape
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
		c.pause();
		// Pausing must unregister every sensor listener, so the rotation below is seen only
		// through the display.
		assertTrue(shadowOf((SensorManager)a.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
		rotate(Surface.ROTATION_270);
		// While paused, a rotation leaves the request at USER_LANDSCAPE rather than locking again.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
	}

	/**
	 * Mode ids start at 1 in argument order and all share 320x470; an extra 30 Hz mode at 640x940
	 * takes the last id. For example, modes(60, 90, 120) gives ids 1 to 3 and a 30 Hz id 4.
	 */
	static void modes(float... rates) {
		List<Display.Mode> list = new ArrayList<>();
		for (int i = 0; i < rates.length; i++) list.add(new Display.Mode(i + 1, 320, 470, rates[i]));
		list.add(new Display.Mode(rates.length + 1, 640, 940, 30f));	// another resolution
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, list.toArray(new Display.Mode[0]));
	}

	/**
	 * Idles the main looper so that anything ckSetFrameRate posted runs before
	 * preferredDisplayModeId is read.
	 */
	static int modeFor(UnityPlayerActivity a, int fps) {
		a.ckSetFrameRate(fps);
		ShadowLooper.idleMainLooper();
		return a.getWindow().getAttributes().preferredDisplayModeId;
	}

	@Test public void frameRatePicksTheDisplayMode() {
		modes(60f, 90f, 120f);
		UnityPlayerActivity a = Launch.start();
		// freshProcess sets ckFrameRate to 60, so the launch already picks the 60 Hz mode, id 1.
		assertEquals(1, a.getWindow().getAttributes().preferredDisplayModeId);
		assertFalse(a.getWindow().getFrameRateBoostOnTouchEnabled());
		// The 30 Hz mode is left out of the refresh rates because its resolution differs.
		assertArrayEquals(new float[] { 60f, 90f, 120f }, a.ckRefreshRates(), 0f);
		// 45 fps maps to the 90 Hz mode, id 2, because 90 is twice 45.
		assertEquals(2, modeFor(a, 45));
		ShadowLog.clear();
		// Regaining focus applies the chosen mode again and logs it under CkRefreshRate.
		a.onWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		assertTrue(Launch.logs("CkRefreshRate").contains("display mode 2 (90.0 Hz) for 45 fps"));
		// One SurfaceHolder callback is expected on the player's surface; in RulesTest, a flag
		// file removes it.
		assertEquals(1, shadowOf(surface(a)).getFakeSurfaceHolder().getCallbacks().size());
	}

	static android.view.SurfaceView surface(UnityPlayerActivity a) {
		// The player's SurfaceView is expected to be the frame's first child.
		return (android.view.SurfaceView)a.mUnityPlayer.getFrameLayout().getChildAt(0);
	}

	@Test public void assetIsReadAsUtf8() {
		// The curly quote, the e acute and the check mark survive only if the asset is decoded as
		// UTF-8.
		assertEquals("Texte d\u2019essai: caf\u00e9 \u2713\n", Launch.start().ckAsset("ck-test.txt"));
	}

	/**
	 * Writes UTF-8 text into Launch.files(), the directory where the activity looks for its marker
	 * and flag files; an existing file is overwritten.
	 */
	static File file(String name, String text) throws Exception {
		File f = new File(Launch.files(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * The shadow content resolver numbers inserted rows from 1, so the first insert into Downloads
	 * gets this Uri.
	 */
	static final Uri ROW = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");	// the first insert

	/**
	 * The stream must be registered before the publish call so that the copied bytes land in out.
	 */
	static ByteArrayOutputStream downloadRow(UnityPlayerActivity a) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(a.getContentResolver()).registerOutputStream(ROW, out);
		return out;
	}

	@Test public void saveGoesToDownload() throws Exception {
		UnityPlayerActivity a = Launch.start();
		ByteArrayOutputStream out = downloadRow(a);
		// The file on disk is w.zip; the returned relative path uses the display name instead.
		assertEquals("Download/world.zip", a.ckPublishDownload(file("w.zip", "zip bytes").getPath(), "world.zip", "application/zip"));
		assertEquals("zip bytes", out.toString("UTF-8"));
		android.content.ContentValues asked = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("world.zip", asked.getAsString(MediaStore.Downloads.DISPLAY_NAME));
		// The row is inserted with IS_PENDING 1, which hides it until the copy ends, and is then
		// updated to 0.
		assertEquals(1, (int)asked.getAsInteger(MediaStore.Downloads.IS_PENDING));
		assertEquals(0, (int)shadowOf(a.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
	}

	/**
	 * Adds one ApplicationExitInfo to the shadow ActivityManager; importance 100 is the foreground
	 * level and 400 the cached level. With a null trace, no trace stream is set.
	 */
	static void exit(int reason, int importance, byte[] trace) {
		ActivityManager am = (ActivityManager)Launch.app().getSystemService(Context.ACTIVITY_SERVICE);
		ShadowActivityManager.ApplicationExitInfoBuilder b = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
			.setReason(reason).setImportance(importance).setTimestamp(System.currentTimeMillis()).setDescription("test exit");
		if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace));
		shadowOf(am).addApplicationExitInfo(b.build());
	}

	/** Launches with Download taking the report, and returns the zip's entries with their text, in order. */
	static Map<String, String> launchAndReadReport() throws Exception {
		// The controller stops at create so that the Download stream can be registered on the
		// activity's resolver before start runs the startup check.
		ActivityController<UnityPlayerActivity> c = Launch.controller().create();
		ByteArrayOutputStream out = downloadRow(c.get());
		c.start().postCreate(null).resume().visible();
		// The report is written on the CkStartup thread; join waits for it and then runs what it
		// posted to the UI thread, such as the toast.
		Launch.join("CkStartup");
		Map<String, String> entries = new LinkedHashMap<>();
		// A LinkedHashMap keeps the entries in zip order; when nothing was written, the map comes
		// back empty.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; )
				entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	@Test public void startupFailureIsReported() throws Exception {
		// An existing ck-booting marker means the last launch never finished, which is the trigger
		// for a report.
		file("ck-booting", "");
		file("ck-log.txt", "log");
		// A native crash on UnityMain inside libunity, which is not a GPU driver crash.
		exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, Launch.tombstone("UnityMain", "/data/app/lib/libunity.so"));
		Map<String, String> report = launchAndReadReport();
		assertFalse(report.isEmpty());
		// A native crash is stored as exit-0.tombstone.pb, following the summary and the log file
		// that exists.
		assertEquals(Arrays.asList("startup.txt", "ck-log.txt", "exit-0.tombstone.pb", "logcat-crash.txt"), new ArrayList<>(report.keySet()));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("saved to Download/"));
		// The marker is present again after the launch.
		assertTrue(new File(Launch.files(), "ck-booting").exists());
	}

	@Test public void logcatIsDumpedToTheFile() throws Exception {
		File out = new File(Launch.files(), "ck-logcat.txt");
		// ckDumpLogcat returns 0, and the file holds just the three buffer headers expected here.
		assertEquals(0, Launch.start().ckDumpLogcat(out.getPath()));
		assertEquals(Arrays.asList("--------- beginning of main", "--------- beginning of system", "--------- beginning of crash"),
			Files.readAllLines(out.toPath()));
	}

	@Test public void thermalStatusIsRead() {
		UnityPlayerActivity a = Launch.start();
		shadowOf((PowerManager)a.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
		// Two floats come back; the first is the thermal status as a float, and the second is not
		// checked.
		float[] t = a.ckThermal();
		assertEquals(2, t.length);
		assertEquals(PowerManager.THERMAL_STATUS_SEVERE, t[0], 0f);
	}

	static float lastAmplitude() {
		// Reads ShadowVibrator's private static segment list by reflection; the last entry is cast
		// to StepSegment.
		List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
		return ((android.os.vibrator.StepSegment)segments.get(segments.size() - 1)).getAmplitude();
	}

	@Test public void touchVibratesOnItsOwnThread() {
		Vibrator v = (Vibrator)Launch.app().getSystemService(Context.VIBRATOR_SERVICE);
		shadowOf(v).setHasAmplitudeControl(true);
		// Vibration runs on the CkHaptics looper, so that looper must be idled before the shadow
		// shows it.
		Launch.start().ckVibrate(4);
		Launch.idle("CkHaptics");
		// Strength 4 is expected to give 14 ms at amplitude 102/255, while strength 3 gives 10 ms.
		assertEquals(14, shadowOf(v).getMilliseconds());
		assertEquals(102 / 255f, lastAmplitude(), 0.001f);
		shadowOf(v).setHasAmplitudeControl(false);
		Launch.start().ckVibrate(3);
		Launch.idle("CkHaptics");
		assertEquals(10, shadowOf(v).getMilliseconds());
		// Without amplitude control, the effect uses -1, VibrationEffect's default amplitude.
		assertEquals(-1f, lastAmplitude(), 0f);	// the default amplitude
	}

	static InputDevice pad(int id) {
		// An external gamepad and joystick with eight axes, each from -1 to 1 with a flat of 0, so
		// the device reports no dead zone.
		InputDevice.Builder b = new InputDevice.Builder().setId(id).setName("pad " + id).setExternal(true)
			.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
		for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
				MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y })
			b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
		return b.build();
	}

	static void addDevice(InputDevice d) {
		// Registering the device makes InputDevice.getDevice find it, but listeners are only told
		// through deviceEvent.
		shadowOf((InputManager)Launch.app().getSystemService(Context.INPUT_SERVICE)).addInputDevice(d);
	}

	/** Tells the input device listeners what the system would: 1 added, 2 removed. */
	static void deviceEvent(int what, int id) {
		// Calls the hidden InputManagerGlobal method by reflection, then idles the main looper so
		// that listener callbacks posted to handlers run.
		ReflectionHelpers.callInstanceMethod(android.hardware.input.InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
			ReflectionHelpers.ClassParameter.from(int.class, what), ReflectionHelpers.ClassParameter.from(int.class, id));
		ShadowLooper.idleMainLooper();
	}

	static KeyEvent key(int action, int code, int device, int flags) {
		// The scan code is 0, which is why the last-key text ends "(scan 0)"; flags carries values
		// such as FLAG_FALLBACK.
		KeyEvent k = new KeyEvent(0, 0, action, code, 0, 0, device, 0, flags, InputDevice.SOURCE_GAMEPAD);
		shadowOf(k).setDevice(InputDevice.getDevice(device));	// Robolectric's events look up no device
		return k;
	}

	/**
	 * axisValues holds pairs of axis and value; for example, stick(PAD, j, AXIS_X, 0.8f) sets X to
	 * 0.8 on a single ACTION_MOVE pointer.
	 */
	static MotionEvent stick(int device, int source, float... axisValues) {
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		p.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		for (int i = 0; i < axisValues.length; i += 2) c.setAxisValue((int)axisValues[i], axisValues[i + 1]);
		MotionEvent m = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { p },
			new MotionEvent.PointerCoords[] { c }, 0, 0, 1f, 1f, device, 0, source, 0);
		shadowOf(m).setDevice(InputDevice.getDevice(device));
		return m;
	}

	@Test public void controllerKeysAndSticksArePolled() {
		addDevice(pad(PAD));
		ActivityController<UnityPlayerActivity> c = Launch.controller().setup();
		UnityPlayerActivity a = c.get();
		// freshProcess sets ckPadCount to -1, so 1 here shows that launch counted the one pad.
		assertEquals(1, UnityPlayerActivity.ckPadCount);
		a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, PAD, 0));
		assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_B).replace("KEYCODE_", "") + " (scan 0)", UnityPlayerActivity.ckPadLastKey);
		assertEquals(1, UnityPlayerActivity.ckPadKeySeq);
		// While ckPadConsume is set, pad events must be consumed and must not reach the player.
		UnityPlayerActivity.ckPadConsume = true;
		assertTrue(a.dispatchGenericMotionEvent(stick(PAD, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X, 0.8f)));
		assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, PAD, 0)));
		float[] poll = UnityPlayerActivity.ckPadPoll();
		// Bit 1 stands for BUTTON_B and is set because B was pressed since the previous poll.
		assertEquals(1 << 1, (int)poll[0]);	// pressed since the last poll
		assertEquals(2, poll[1], 0f);	// the press and the stick's crossing
		assertEquals(0.8f, poll[2], 0f);
		// Polling clears the pressed-since bits, so the second poll returns 0.
		assertEquals(0, (int)UnityPlayerActivity.ckPadPoll()[0]);
		a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD, KeyEvent.FLAG_FALLBACK));
		a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_UNKNOWN, 0));	// not a pad
		// Neither the fallback key nor the key from device 0 sets any pad bit.
		assertEquals(0, (int)UnityPlayerActivity.ckPadPoll()[0]);
		// Consumed keys stop here; the first press, the fallback and the non-pad key reach the player.
		assertEquals(Arrays.asList("onKeyDown 97", "onKeyDown 96", "onKeyDown 96"), Launch.logs("Unity").subList(3, 6));
		addDevice(pad(PAD + 1));
		// Device event 1 announces the added pad, and the count rises to 2.
		deviceEvent(1, PAD + 1);
		assertEquals(2, UnityPlayerActivity.ckPadCount);
		c.pause().stop().destroy();	// a destroyed activity listens no more
		addDevice(pad(PAD + 2));
		deviceEvent(1, PAD + 2);
		// After destroy, the third pad's announcement leaves the count at 2.
		assertEquals(2, UnityPlayerActivity.ckPadCount);
	}

	@Test public void mouseUseIsRecentFor400Ms() {
		UnityPlayerActivity a = Launch.start();
		assertFalse(UnityPlayerActivity.ckMouseRecent());
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		touch.setSource(InputDevice.SOURCE_MOUSE);
		a.dispatchTouchEvent(touch);
		assertTrue(UnityPlayerActivity.ckMouseRecent());
		// Under Robolectric, SystemClock.sleep advances the fake clock, so 401 ms passes the 400
		// ms window at once.
		SystemClock.sleep(401);
		assertFalse(UnityPlayerActivity.ckMouseRecent());
		// A generic motion event from a mouse source marks mouse use just as a touch does.
		a.dispatchGenericMotionEvent(stick(0, InputDevice.SOURCE_MOUSE, MotionEvent.AXIS_X, 1f));
		assertTrue(UnityPlayerActivity.ckMouseRecent());
	}

	@Test public void pickedZipIsCopied() throws Exception {
		UnityPlayerActivity a = Launch.start();
		File target = new File(Launch.files(), "picked.zip");
		a.ckPickZip(target.getPath());
		// ckPickZip sets state 1 at once and posts the picker, so the main looper is idled before
		// the started intent is read.
		assertEquals(1, UnityPlayerActivity.ckPickState);
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
		Uri doc = Uri.parse("content://docs/world.zip");
		shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("world".getBytes(StandardCharsets.UTF_8)));
		shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent().setData(doc));
		// The copy runs on the CkPickZip thread; state 2 means it finished, while RulesTest
		// expects 3 on cancel and 4 on failure.
		Launch.join("CkPickZip");
		assertEquals(2, UnityPlayerActivity.ckPickState);
		assertEquals("world", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Carries the exit status out of the security manager, so System.exit ends the test rather
	 * than the JVM.
	 */
	static class ExitTrapped extends SecurityException {
		final int status;
		ExitTrapped(int status) { this.status = status; }
	}

	@Test public void restartRelaunchesThenExits() {
		UnityPlayerActivity a = Launch.start();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, including the reset to null in the finally block.
			@Override public void checkPermission(Permission p) { }
			@Override public void checkExit(int status) { throw new ExitTrapped(status); }
		});
		try {
			a.ckRestart();
			fail("the process should exit");
		} catch (ExitTrapped e) {
			assertEquals(0, e.status);
		} finally {
			// The manager is removed even when an assertion fails, so later tests can still exit
			// normally.
			System.setSecurityManager(null);
		}
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
		// The relaunch intent must clear the task so that the restart opens a new one.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test public void lanGameHoldsLocksAndTheService() {
		for (String addr : UnityPlayerActivity.ckLanAddresses()) {
			// The limit -1 keeps trailing empty fields, so every address has exactly four fields;
			// field 1 must be a non-loopback IPv4 address, which has no colon.
			String[] parts = addr.split("\\|", -1);
			assertEquals(4, parts.length);
			assertFalse(parts[1].startsWith("127."));
			assertFalse(parts[1].contains(":"));
		}
		UnityPlayerActivity a = Launch.start();
		WifiManager wm = (WifiManager)a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Low latency takes one Wi-Fi lock and starts CkLanService.
		a.ckLanLowLatency(true);
		assertEquals(1, shadowOf(wm).getActiveLockCount());
		assertEquals(UnityPlayerActivity.CkLanService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		a.ckLanLock(true);
		// A plain lock is held alongside the low-latency one, which makes two.
		assertEquals(2, shadowOf(wm).getActiveLockCount());
		a.ckLanLock(false);
		a.ckLanLowLatency(false);
		assertEquals(0, shadowOf(wm).getActiveLockCount());
		// Releasing both locks leaves none and stops the service.
		assertNotNull(shadowOf(a).getNextStoppedService());

		ServiceController<UnityPlayerActivity.CkLanService> service = Robolectric.buildService(UnityPlayerActivity.CkLanService.class).create();
		// Starting the service is expected to create the "ck_lan" channel, post a foreground
		// notification and take a wake lock, which destroy releases.
		service.startCommand(0, 1);
		NotificationManager nm = (NotificationManager)Launch.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("ck_lan"));
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wake.isHeld());
		service.destroy();
		assertFalse(wake.isHeld());
	}
}
