/*
 * Hosts the Unity player in an Android activity and adds helpers around it. onCreate builds a
 * UnityPlayerForActivityOrService, and every lifecycle, memory, focus, key, touch and permission
 * callback is forwarded to it. Resume also starts orientation sensing, display-mode selection and
 * controller counting; pause stops the sensor and display listener. Startup failures are tracked
 * with marker files in the app's external files dir: ckSafeStartCheck reads them before
 * super.onCreate, and ckStartupCheck runs on the first resume and may zip logs and exit traces on
 * a background thread into Download. Controller input is gathered into static fields under
 * ckPadLock and read back by ckPadPoll, while several public ck methods report progress through
 * volatile static fields.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// UnityPlayerActivity - the default activity

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents, IUnityPermissionRequestSupport, IUnityPlayerSupport
{
	/**
	 * Assigned in onCreate and used by every lifecycle and input override after that.
	 */
	protected UnityPlayerForActivityOrService mUnityPlayer;

	// Setup activity layout
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The platform requires window features to be requested before setContentView, so this
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Runs before super.onCreate so it reads the ck-booting marker left by the previous
		// launch, before ckStartupCheck recreates it during onResume.
		ckSafeStartCheck();
		super.onCreate(savedInstanceState);
		io.avm.r7.s.g(this);

		// The "unity" extra passes through the overridable hook and is written back, so the intent
		// carries the adjusted value when the player is constructed.
		final String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		getIntent().putExtra("unity", cmdLine);

		// The activity is both the context and the lifecycle-events listener the player reports
		// to.
		mUnityPlayer = new UnityPlayerForActivityOrService(this, this);
		setContentView(mUnityPlayer.getFrameLayout());
		mUnityPlayer.getFrameLayout().requestFocus();
	}

	@Override
	public UnityPlayerForActivityOrService getUnityPlayerConnection() { return mUnityPlayer; }

	@Override
	public void onUnityPlayerUnloaded()
	{
		// When Unity unloads, the task moves to the background instead of the activity finishing.
		moveTaskToBack(true);
	}

	@Override
	public void onUnityPlayerQuitted()
	{
	}

	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		// Passes the command line through unchanged by default, including null when the intent has
		// no "unity" extra.
		return cmdLine;
	}

	@Override protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls return the new intent before the player receives
		// it.
		setIntent(intent);
		mUnityPlayer.newIntent(intent);
	}

	// Quit Unity
	@Override protected void onDestroy()
	{
		// The player is torn down before the activity's own onDestroy runs.
		mUnityPlayer.destroy();
		if (ckPadCounter != null) ((InputManager)getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(ckPadCounter);
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onStop()
	{
		super.onStop();
		mUnityPlayer.onStop();
	}

	// Resume Unity
	@Override protected void onStart()
	{
		super.onStart();
		mUnityPlayer.onStart();
	}

	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();

		// The sensor and display listener stop before Unity pauses, so no orientation request
		// arrives while paused.
		ckOrientationPause();

		mUnityPlayer.onPause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();

		// Besides orientation, this also runs the one-time startup check, re-picks the display
		// mode and recounts controllers before Unity resumes.
		ckOrientationResume();

		mUnityPlayer.onResume();
	}

	// Low Memory Unity
	@Override public void onLowMemory()
	{
		super.onLowMemory();
		// A system low-memory call is treated the same as TRIM_MEMORY_RUNNING_CRITICAL.
		mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
	}

	// Trim Memory Unity
	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the three RUNNING levels are forwarded; background levels such as
		// TRIM_MEMORY_UI_HIDDEN reach default and are dropped.
		switch (level) {
		case TRIM_MEMORY_RUNNING_MODERATE:
			mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Medium);
			break;
		case TRIM_MEMORY_RUNNING_LOW:
			mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.High);
			break;
		case TRIM_MEMORY_RUNNING_CRITICAL:
			mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
			break;
		default:
			break;
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus re-asks for the display mode before Unity hears about the focus change.
		ckFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Force event injection of ACTION_MULTIPLE key events.
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// prima i tasti dei controller
		if (ckPadKey(event)) return true;
		// Controller keys handled by ckPadKey stop here when it returns true. ACTION_MULTIPLE goes
		// straight to the player, and everything else takes normal dispatch, which reaches
		// onKeyDown and onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	// PermissionRequester implementation -->

	@Override public void requestPermissions(final PermissionRequest request)
	{
		// Requests are queued on the player, which handles them and later gets the results through
		// permissionResponse.
		mUnityPlayer.addPermissionRequest(request);
	}

	@Override public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The activity is passed along so the player can match the result to its queued request.
		mUnityPlayer.permissionResponse(this, requestCode, permissions, grantResults);
	}

	// <-- End PermissionRequester implementation

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key, touch and generic motion events are handed to the player's frame layout rather than
		// handled by the activity.
		return mUnityPlayer.getFrameLayout().onKeyUp(keyCode, event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.getFrameLayout().onKeyDown(keyCode, event);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.getFrameLayout().onTouchEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.getFrameLayout().onGenericMotionEvent(event);
	}

	// --- Rotazione ---
	//
	// L'orientamento chiesto dal gioco viene ignorato: lo decide ckUpdateOrientation.
	@Override public void setRequestedOrientation(int requestedOrientation)
	{
		// The caller's value is discarded; only the orientation chosen by ckUpdateOrientation is
		// ever applied.
		ckUpdateOrientation();
	}

	/**
	 * Set only by the sensor listener, and only when the angle is within 30 degrees of a quadrant
	 * centre.
	 */
	private int ckHeld = -1;	// verso tenuto (ROTATION_*) secondo il sensore, -1 se ancora ignoto
	/**
	 * Starts at Integer.MIN_VALUE, which equals neither value ckUpdateOrientation can choose, so
	 * the first call always applies.
	 */
	private int ckRequested = Integer.MIN_VALUE;	// ultimo orientamento chiesto, nessuno all'inizio

	/**
	 * Uses the physical size of the current display mode to find the panel's natural shape. A
	 * portrait panel such as 1080x2400 is landscape at ROTATION_90/270 (true == true); a 2400x1080
	 * panel is landscape at ROTATION_0/180 (false == false).
	 */
	private boolean ckIsLandscape(int rot) {
		Display.Mode m = getWindowManager().getDefaultDisplay().getMode();
		boolean nativePortrait = m.getPhysicalWidth() < m.getPhysicalHeight();	// pannello nativamente verticale
		return nativePortrait == (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270);
	}

	/**
	 * Picks between two values. If the screen is not in landscape, it asks for USER_LANDSCAPE so
	 * the system rotates into landscape. If the sensor says the phone is held in the other
	 * landscape, USER_LANDSCAPE lets it flip. Otherwise LOCKED pins the current landscape.
	 */
	private void ckUpdateOrientation() {
		int rot = getWindowManager().getDefaultDisplay().getRotation();
		int o;
		if (!ckIsLandscape(rot))
			o = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
		else if (ckHeld >= 0 && ckHeld != rot && ckIsLandscape(ckHeld))
			// il telefono e' tenuto sull'altra orizzontale: lascia ruotare
			o = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
		else
			o = ActivityInfo.SCREEN_ORIENTATION_LOCKED;	// orizzontale attuale confermata: bloccala

		// Repeats are skipped, because the display listener calls back after every applied
		// rotation.
		if (o == ckRequested) return;
		ckRequested = o;	// sopprime l'eco dei propri valori
		// Calls super directly, because the override above would discard the value and call back
		// in here.
		super.setRequestedOrientation(o);
	}

	private OrientationEventListener ckSensor;
	private DisplayManager.DisplayListener ckDisplays;

	/**
	 * The listeners are created once and reused on later resumes. ckStartupCheck runs first so the
	 * marker is handled before anything else.
	 */
	private void ckOrientationResume() {
		ckStartupCheck();
		if (ckSensor == null) {
			ckSensor = new OrientationEventListener(this) {
				@Override public void onOrientationChanged(int deg) {
					if (deg == ORIENTATION_UNKNOWN) return;
					// Rounds to the nearest quadrant. For deg 80: (125/90)=1, 1%4=1, offset
					// |80-90|=10, so it is accepted. For deg 50: q=1 with offset 40, which the
					// dead zone below rejects so the value does not flap between quadrants.
					int q = ((deg + 45) / 90) % 4;
					// ignora gli angoli a piu' di 30 gradi dal centro del quadrante
					int off = Math.abs(deg - q * 90);
					// 360-off handles the wrap: deg 350 gives q=(395/90)%4=0 and off=350, which is
					// an effective distance of 10.
					if (Math.min(off, 360 - off) > 30) return;
					// quadrante del sensore -> ROTATION_*
					int rot = (4 - q) % 4;
					// Only a change of quadrant triggers an update; with the mapping above, q 1
					// becomes rot 3 (ROTATION_270) and q 3 becomes rot 1.
					if (rot == ckHeld) return;
					ckHeld = rot;
					ckUpdateOrientation();
				}
			};
			// il display segnala le rotazioni effettivamente applicate
			ckDisplays = new DisplayManager.DisplayListener() {
				// Re-evaluating after each applied rotation lets the choice switch from
				// USER_LANDSCAPE to LOCKED once the system has rotated into landscape.
				@Override public void onDisplayChanged(int id) { ckUpdateOrientation(); }
				@Override public void onDisplayAdded(int id) { }
				@Override public void onDisplayRemoved(int id) { }
			};
		}
		// Without a usable sensor ckHeld stays -1, the flip branch never fires, and once the
		// screen is in landscape it stays LOCKED. A null handler delivers display events on this
		// (UI) thread's looper.
		if (ckSensor.canDetectOrientation()) ckSensor.enable();
		((DisplayManager)getSystemService(DISPLAY_SERVICE)).registerDisplayListener(ckDisplays, null);
		// Applies a choice immediately rather than waiting for the first sensor or display event.
		ckUpdateOrientation();
		ckPreferRefreshRate();
		ckPadWatch();
	}

	private void ckOrientationPause() {
		// Nothing is registered yet if resume has never run.
		if (ckSensor == null) return;
		ckSensor.disable();
		((DisplayManager)getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(ckDisplays);
	}

	// --- Frequenza del pannello ---

	private static volatile int ckFrameRate = 60;	// fps voluti, <= 0 senza limite
	/**
	 * Static and shared across instances; ckReassertRefreshRate resets it to 0 to make
	 * ckPreferRefreshRate apply the mode again.
	 */
	private static int ckModeAsked;	// ultima modalita' del display chiesta

	/**
	 * Can be called from any thread: only the volatile target is set here, and the mode selection
	 * is posted to the UI thread. Passing the current value does nothing.
	 */
	public void ckSetFrameRate(int fps) {
		if (fps == ckFrameRate) return;
		ckFrameRate = fps;
		runOnUiThread(new Runnable() { public void run() { ckPreferRefreshRate(); } });
	}

	// Al ritorno del focus la modalita' del display viene richiesta di nuovo.
	private void ckFocusChanged(boolean hasFocus) {
		// Only gaining focus re-asserts the mode; losing focus does nothing here.
		if (hasFocus) ckReassertRefreshRate();
	}

	public void ckReassertRefreshRate() {
		// Posted to the UI thread because it changes window attributes.
		runOnUiThread(new Runnable() { public void run() {
			ckModeAsked = 0;	// forza una nuova richiesta
			ckPreferRefreshRate();
			Log.i("CkRefreshRate", "display mode asked again (panel at "
				+ getWindowManager().getDefaultDisplay().getMode().getRefreshRate()
				+ " Hz, " + ckFrameRate + " fps)");
		} });
	}

	/**
	 * Reads the whole asset into memory and decodes it as UTF-8; any failure, including a missing
	 * asset, yields null.
	 */
	public String ckAsset(String name) {
		try (InputStream in = getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192]; int n;
			while ((n = in.read(b)) > 0) out.write(b, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) { return null; }	// asset assente o illeggibile
	}

	// Le frequenze delle modalita' del pannello con la risoluzione attuale.
	public float[] ckRefreshRates() {
		// Keeps only modes with the current physical resolution, in the order the display lists
		// them; several modes sharing a rate appear more than once. The array is empty if none
		// match.
		Display d = getWindowManager().getDefaultDisplay();
		Display.Mode cur = d.getMode();
		ArrayList<Float> out = new ArrayList<>();
		for (Display.Mode m : d.getSupportedModes()) {
			if (m.getPhysicalWidth() != cur.getPhysicalWidth() || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
			out.add(m.getRefreshRate());
		}
		float[] r = new float[out.size()];
		for (int i = 0; i < r.length; i++) r[i] = out.get(i);
		return r;
	}

	/**
	 * Hooked ensures the holder callback is added only once. Retries limits the search for a
	 * SurfaceView. Voted and Rate remember the last vote so repeats are skipped; the starting -1
	 * never equals a computed rate (at least 0), so the first vote always goes through.
	 */
	private boolean ckSurfaceHooked;
	private int ckSurfaceRetries;
	private Surface ckSurfaceVoted;
	private float ckSurfaceRate = -1f;

	/**
	 * A file with that name in the app's external files dir switches a behaviour; with no such
	 * dir, the flag is off.
	 */
	private boolean ckDebugFlag(String name) {
		File root = getExternalFilesDir(null);
		return root != null && new File(root, name).exists();
	}

	// Vota la frequenza sulla superficie di Unity; se la SurfaceView non c'e' ancora riprova ogni 500 ms.
	private void ckSurfaceFrameRate(int fps) {
		// Surface.setFrameRate exists from API 30; creating a ck-no-surface-vote file disables the
		// vote.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || ckDebugFlag("ck-no-surface-vote")) return;
		// Looks up the view by resource name first, then falls back to the first SurfaceView found
		// depth-first under the decor view.
		int id = getResources().getIdentifier("unitySurfaceView", "id", getPackageName());
		View v = id != 0 ? findViewById(id) : null;
		SurfaceView sv = v instanceof SurfaceView ? (SurfaceView)v : null;
		if (sv == null) sv = ckFindSurfaceView(getWindow().getDecorView());
		// The callback re-votes with the current ckFrameRate whenever the surface is created or
		// resized, and clears ckSurfaceVoted on destroy so a new surface is voted again.
		if (sv != null && !ckSurfaceHooked) {
			ckSurfaceHooked = true;
			sv.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override public void surfaceCreated(SurfaceHolder holder) { ckSurfaceFrameRate(ckFrameRate); }
				@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { ckSurfaceFrameRate(ckFrameRate); }
				@Override public void surfaceDestroyed(SurfaceHolder holder) { ckSurfaceVoted = null; }
			});
		}
		Surface s = sv != null ? sv.getHolder().getSurface() : null;
		if (s != null && s.isValid()) {
			ckSurfaceRetries = 0;
			// A non-positive fps maps to 0, the value setFrameRate treats as no preference.
			float rate = fps > 0 ? fps : 0f;
			// Same surface and same rate as the last successful vote means nothing to do.
			if (s == ckSurfaceVoted && rate == ckSurfaceRate) return;
			try {
				s.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
				ckSurfaceVoted = s;
				ckSurfaceRate = rate;
				Log.i("CkRefreshRate", "surface frame rate " + rate + " (default compatibility)");
			} catch (Throwable e) { Log.w("CkRefreshRate", "surface frame rate: " + e); }
			// Returns once a valid surface was seen, whether or not the vote succeeded, so an
			// invalid surface never schedules retries here.
			return;
		}
		// Retries only when no SurfaceView exists, up to 20 posts 500 ms apart. Trace: at 20 the
		// test fails and the counter becomes 21, so the warning logs once; later calls make it 22
		// and stay quiet until ckPreferRefreshRate resets it.
		if (sv == null && ckSurfaceRetries++ < 20)
			getWindow().getDecorView().postDelayed(new Runnable() { public void run() { ckSurfaceFrameRate(ckFrameRate); } }, 500);
		else if (sv == null && ckSurfaceRetries == 21)
			Log.w("CkRefreshRate", "surface frame rate: no SurfaceView");
	}

	/**
	 * Searches depth-first in child order and returns the first SurfaceView, or null when there is
	 * none.
	 */
	private static SurfaceView ckFindSurfaceView(View v) {
		if (v instanceof SurfaceView) return (SurfaceView)v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++) {
				SurfaceView found = ckFindSurfaceView(g.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	// Sceglie la modalita' piu' lenta multipla degli fps, altrimenti la piu' lenta che li raggiunge,
	// altrimenti la piu' veloce.
	private void ckPreferRefreshRate() {
		// From API 35 the window's touch boost is turned off unless a ck-touchboost-on flag file
		// exists; it is changed only while enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && getWindow().getFrameRateBoostOnTouchEnabled()
				&& !ckDebugFlag("ck-touchboost-on")) {
			getWindow().setFrameRateBoostOnTouchEnabled(false);
			Log.i("CkRefreshRate", "touch boost off");
		}
		Display d = getWindowManager().getDefaultDisplay();
		Display.Mode cur = d.getMode();
		// Takes one snapshot of the volatile target so the whole selection uses the same value.
		int fps = ckFrameRate;
		Display.Mode multiple = null, atLeast = null, fastest = null;
		for (Display.Mode m : d.getSupportedModes()) {
			// Only modes at the current resolution are candidates, so the mode chosen never
			// changes resolution.
			if (m.getPhysicalWidth() != cur.getPhysicalWidth() || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
			float hz = m.getRefreshRate();
			if (fastest == null || hz > fastest.getRefreshRate()) fastest = m;
			// Finds the slowest mode at or above fps with 0.5 Hz tolerance; for fps 60, a 59.94 Hz
			// mode qualifies.
			if (fps > 0 && hz >= fps - 0.5f && (atLeast == null || hz < atLeast.getRefreshRate())) atLeast = m;
			if (fps > 0) {
				float f = fps;
				// k is the nearest whole multiple. For fps 45 and modes 60/90/120: 60 gives k=1,
				// off by 15; 90 gives k=2, exact; 120 gives k=3, off by 15; so 90 wins. k>=1
				// excludes rates under half the fps.
				int k = Math.round(hz / f);
				if (k >= 1 && !(Math.abs(hz - f * k) > 0.5f) && (multiple == null || hz < multiple.getRefreshRate()))
					multiple = m;
			}
		}
		Display.Mode pick = multiple;
		// When no multiple exists, the slowest mode that reaches fps is used; an uncapped target
		// (fps <= 0) takes the fastest mode.
		if (pick == null) pick = fps > 0 && atLeast != null ? atLeast : fastest;
		// Reached only when no supported mode has the current resolution.
		if (pick == null) return;
		// Resets the retry counter so each new selection gets a fresh 20 tries to find the
		// SurfaceView.
		ckSurfaceRetries = 0;
		// The surface vote is refreshed even when the display mode below turns out unchanged.
		ckSurfaceFrameRate(fps);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Skips only if both the window and the last recorded request already hold this mode;
		// ckModeAsked=0 forces it to be reapplied.
		if (lp.preferredDisplayModeId == pick.getModeId() && ckModeAsked == pick.getModeId()) return;
		lp.preferredDisplayModeId = pick.getModeId();
		getWindow().setAttributes(lp);
		ckModeAsked = pick.getModeId();
		Log.i("CkRefreshRate", "display mode " + pick.getModeId() + " (" + pick.getRefreshRate() + " Hz) for "
			+ (fps <= 0 ? "uncapped" : fps + " fps"));
	}

	// --- Salvataggi in Download ---
	//
	// Pubblica il file nella cartella Download tramite MediaStore; restituisce il percorso mostrato o null.
	public String ckPublishDownload(String path, String name, String mime) {
		// Copies the file into the shared Download collection through MediaStore. It returns
		// "Download/" plus the name the provider actually stored, which the query re-reads since
		// it may differ from the one asked for, or null on any failure.
		File src = new File(path);
		// A missing source returns null before any MediaStore row is created.
		if (!src.isFile()) return null;
		android.content.ContentResolver cr = getContentResolver();
		Uri uri = null;
		try {
			android.content.ContentValues v = new android.content.ContentValues();
			v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
			v.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
			v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
			v.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);	// non visibile finche' non e' completo
			uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
			// A null insert is turned into an exception so the shared failure path handles it.
			if (uri == null) throw new IOException("MediaStore insert returned null");
			try (InputStream in = new FileInputStream(src); OutputStream out = cr.openOutputStream(uri)) {
				if (out == null) throw new IOException("no output stream for " + uri);
				byte[] b = new byte[65536]; int n;
				while ((n = in.read(b)) > 0) out.write(b, 0, n);
			}
			v.clear();
			v.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
			// Clearing IS_PENDING after the copy is what makes the file visible to other apps.
			cr.update(uri, v, null, null);
			String shown = name;
			try (android.database.Cursor c = cr.query(uri, new String[] { android.provider.MediaStore.Downloads.DISPLAY_NAME }, null, null, null)) {
				if (c != null && c.moveToFirst() && c.getString(0) != null) shown = c.getString(0);
			}
			Log.i("CkDownload", "saved " + shown + " (" + (src.length() / 1024) + " KB) as " + uri);
			return "Download/" + shown;
		} catch (Exception e) {
			Log.w("CkDownload", "MediaStore: " + e);
			// On failure the half-written row is deleted, so no pending entry is left behind.
			if (uri != null) try { cr.delete(uri, null, null); } catch (Exception ignored) { }
			return null;
		}
	}

	// --- Rapporto sugli avvii falliti ---
	//
	// In getExternalFilesDir: ck-booting e' il segnaposto lasciato da un avvio in corso,
	// ck-safe-start il passo dell'avvio sicuro.
	private static boolean ckStartupChecked;
	/**
	 * Set by ckSafeStartCheck and copied into the report; empty means there is nothing to add.
	 */
	private static String ckSafeNote = "";

	/**
	 * Runs once per process because of the static flag. It warns when safe-start step 2 or 3 is
	 * active, recreates the marker, and builds a report only if the marker already existed and the
	 * last exit was not a quiet one.
	 */
	private void ckStartupCheck() {
		if (ckStartupChecked) return;
		ckStartupChecked = true;
		File root = getExternalFilesDir(null);
		// Without an external files dir nothing happens, including creating the marker.
		if (root == null) return;
		File marker = new File(root, "ck-booting");
		// Must be read before the marker is recreated below, or every launch would look like a
		// failure.
		boolean died = marker.exists();
		byte[] sc = ckReadFile(new File(root, "ck-safe-start"), 16);
		// A missing or unreadable step file counts as step "0".
		String modeStr = sc != null ? new String(sc, StandardCharsets.US_ASCII).trim() : "0";
		if (modeStr.equals("2") || modeStr.equals("3"))
			Toast.makeText(this, "Safe start: the game closed while starting, so the touch controls are hidden this time (they still work)."
				+ " Please send us the CoreKeeper-startup-crash zip from Download.", Toast.LENGTH_LONG).show();
		// FileOutputStream creates the marker, or truncates an existing one to empty.
		try { new FileOutputStream(marker).close(); } catch (Exception e) { Log.w("CkStartup", "marker: " + e); }
		if (!died) return;
		// Below API 30 there is no exit history, so any leftover marker produces a report.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			String ok = ckQuietExit();
			if (ok != null) { Log.i("CkStartup", "marker left but no report: " + ok); return; }
		}
		List<String> names = new ArrayList<>(); List<byte[]> data = new ArrayList<>();
		for (String f : new String[] { "ck-log.txt", "ck-log-prev.txt", "ck-logcat.txt" }) {
			// Each log is capped near 8 MB and skipped when missing; reading here means only the
			// lists pass to the thread.
			byte[] b = ckReadFile(new File(root, f), 8 * 1024 * 1024);
			if (b != null) { names.add(f); data.add(b); }
		}
		// The lists are mutable ArrayLists that ckStartupReport appends to, on its own thread.
		new Thread(new Runnable() { public void run() { ckStartupReport(names, data); } }, "CkStartup").start();
	}

	// Se l'ultima uscita non e' un crash (arresto, aggiornamento o chiusura in background) ne
	// restituisce la descrizione, altrimenti null.
	private String ckQuietExit() {
		// Checks only the newest exit record of this package and returns a description when that
		// exit counts as quiet.
		try {
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			List<ApplicationExitInfo> hist = am.getHistoricalProcessExitReasons(null, 0, 1);
			if (hist.isEmpty()) return null;
			ApplicationExitInfo info = hist.get(0);
			int reason = info.getReason();
			String why = "reason=" + reason + " importance=" + info.getImportance();
			// Exits the user asked for and package stops or updates always count as quiet.
			if (reason == ApplicationExitInfo.REASON_USER_REQUESTED
				|| reason == ApplicationExitInfo.REASON_USER_STOPPED
				|| reason == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
				|| reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED)
				return why + " (stopped or updated)";
			// Any other reason counts as quiet only when it is not a crash, ANR or init failure
			// and the app was in the background. For example, a non-crash exit with importance 400
			// returns a description; the same exit with importance 100 returns null.
			if (reason != ApplicationExitInfo.REASON_CRASH
				&& reason != ApplicationExitInfo.REASON_CRASH_NATIVE
				&& reason != ApplicationExitInfo.REASON_ANR
				&& reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
				&& info.getImportance() >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)	// non in primo piano
				return why + " (killed in the background)";
		} catch (Exception e) { Log.w("CkStartup", "exit reason: " + e); }
		// An error or an empty history returns null, which lets the report go ahead.
		return null;
	}

	// Se l'avvio precedente si e' interrotto per un crash del driver GPU, avanza il passo
	// dell'avvio sicuro (0..3, ciclico).
	private void ckSafeStartCheck() {
		// Acts only when the marker survived the last launch. An unparsable step counts as 0. The
		// step advances only when ckLastGpuCrash finds a Unity graphics-thread crash; otherwise
		// the note just records the current step.
		try {
			File root = getExternalFilesDir(null);
			if (root == null || !new File(root, "ck-booting").exists()) return;
			File modeFile = new File(root, "ck-safe-start");
			byte[] sc = ckReadFile(modeFile, 16);
			int step = 0;
			if (sc != null) {
				try { step = Integer.parseInt(new String(sc, StandardCharsets.US_ASCII).trim()); }
				catch (NumberFormatException e) { step = 0; }
			}
			String gpu = null;
			// Tombstone parsing is attempted only on API 31 and above; below that the step never
			// advances.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) gpu = ckLastGpuCrash();
			if (gpu == null) {
				ckSafeNote = "safe start: step " + step + " (last exit not a GPU driver crash)";
				return;
			}
			// Steps cycle 0..3, so step 3 wraps to 0.
			int next = (step + 1) % 4;
			try (FileOutputStream out = new FileOutputStream(modeFile)) {
				out.write(Integer.toString(next).getBytes(StandardCharsets.US_ASCII));
			}
			// The assignment inside the log call also stores the note for the report.
			Log.w("CkStartup", ckSafeNote = "safe start: step " + step + " -> " + next + " (" + gpu + ")");
		} catch (Exception e) { Log.w("CkStartup", "safe start: " + e); }
	}

	// Legge il tombstone (protobuf) dell'ultimo crash nativo: se il thread crashato e' di Unity
	// e il primo frame con un file sta in una libreria grafica, restituisce "thread / libreria".
	private String ckLastGpuCrash() throws IOException {
		// Needs the newest exit to be a native crash with a trace. It reads up to about 16 MB,
		// takes the crashed tid and the thread-map entries, finds the entry keyed by that tid, and
		// reads its name and the file of the first frame entry that has one. It returns "name /
		// lib" only for a UnityGfxDevice thread inside a Vulkan or GLES library, otherwise null.
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ApplicationExitInfo> hist = am.getHistoricalProcessExitReasons(null, 0, 1);
		if (hist.isEmpty() || hist.get(0).getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) return null;
		byte[] pb;
		try (InputStream in = hist.get(0).getTraceInputStream()) {
			if (in == null) return null;
			pb = ckReadAll(in, 16 * 1024 * 1024);
		}
		// campo 6: tid crashato; campo 16: voci della mappa dei thread
		long tid = -1;
		List<byte[]> threads = new ArrayList<>();
		// Checking the wire type as well as the field number skips fields that reuse the number
		// with another encoding.
		for (long[] f : ckFields(pb, 0, pb.length)) {
			if (f[0] == 6 && f[1] == 0) tid = f[2];
			else if (f[0] == 16 && f[1] == 2) threads.add(Arrays.copyOfRange(pb, (int)f[2], (int)(f[2] + f[3])));
		}
		String result = null;
		for (byte[] entry : threads) {
			long key = -1;
			byte[] thread = null;
			for (long[] f : ckFields(entry, 0, entry.length)) {
				if (f[0] == 1 && f[1] == 0) key = f[2];
				else if (f[0] == 2 && f[1] == 2) thread = Arrays.copyOfRange(entry, (int)f[2], (int)(f[2] + f[3]));
			}
			// Only the first entry matching the crashed tid is examined; the break below stops the
			// loop whether or not it matched.
			if (key != tid || thread == null) continue;
			String file = "";
			String name = "";
			for (long[] f : ckFields(thread, 0, thread.length)) {
				if (f[0] == 2 && f[1] == 2) name = new String(thread, (int)f[2], (int)f[3], StandardCharsets.UTF_8);
				else if (f[0] == 4 && f[1] == 2 && file.isEmpty()) {
					for (long[] g : ckFields(thread, (int)f[2], (int)(f[2] + f[3])))
						if (g[0] == 6 && g[1] == 2) file = new String(thread, (int)g[2], (int)g[3], StandardCharsets.UTF_8);
				}
			}
			// Keeps the text after the last slash, or the whole string when there is none.
			String lib = file.substring(file.lastIndexOf('/') + 1);
			boolean gfx = lib.startsWith("vulkan.") || lib.startsWith("libGLES") || lib.startsWith("libvulkan");
			if (name.startsWith("UnityGfxDevice") && gfx) result = name + " / " + lib;
			break;
		}
		return result;
	}

	// Campi protobuf tra from e to: {numero, wire type, valore o offset, lunghezza}.
	private static List<long[]> ckFields(byte[] b, int from, int to) {
		List<long[]> out = new ArrayList<>();
		int[] pos = { from };
		while (pos[0] < to) {
			long key = ckVarint(b, pos);
			int field = (int)(key >>> 3);
			int wire = (int)(key & 7);
			if (wire == 0) { out.add(new long[] { field, 0, ckVarint(b, pos), 0 }); continue; }
			if (wire == 1) { out.add(new long[] { field, 1, pos[0], 8 }); pos[0] += 8; continue; }
			if (wire == 5) { out.add(new long[] { field, 5, pos[0], 4 }); pos[0] += 4; continue; }
			if (wire != 2) break;
			long len = ckVarint(b, pos);
			// A length that overflowed to a negative long stops parsing instead of moving pos
			// backwards.
			if (len < 0) break;
			int start = pos[0];
			if (start + len > to) break;
			out.add(new long[] { field, 2, start, len });
			pos[0] += (int)len;
		}
		return out;
	}

	/**
	 * Decodes a little-endian base-128 varint and advances pos[0] past it: 0xAC 0x02 gives 0x2C |
	 * (2 << 7) = 300. It stops at the array end or after ten bytes.
	 */
	private static long ckVarint(byte[] b, int[] pos) {
		long v = 0;
		for (int shift = 0; pos[0] < b.length && shift < 64; shift += 7) {
			byte x = b[pos[0]++];
			v |= (long)(x & 0x7f) << shift;
			if ((x & 0xff) < 128) return v;
		}
		return v;
	}

	/**
	 * Returns null for anything that is not a regular file or fails to read.
	 */
	private static byte[] ckReadFile(File f, int max) {
		if (!f.isFile()) return null;
		try (InputStream in = new FileInputStream(f)) {
			return ckReadAll(in, max);
		} catch (Exception e) { return null; }
	}

	// Legge fino alla fine o finche' non si raggiungono max byte (puo' superarli di un blocco).
	private static byte[] ckReadAll(InputStream in, int max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[65536]; int n;
		while ((n = in.read(b)) > 0 && out.size() < max) out.write(b, 0, n);
		return out.toByteArray();
	}

	// Crea lo zip del rapporto e lo pubblica in Download (o lo lascia nei file dell'app).
	private void ckStartupReport(List<String> names, List<byte[]> data) {
		// Runs on the CkStartup thread. It writes a text summary (device, SoC, app version,
		// safe-start note, up to five exit records), attaches their traces and the crash logcat,
		// zips everything with startup.txt first, publishes the zip to Download, and shows a toast
		// on the UI thread.
		StringBuilder sb = new StringBuilder("device ");
		sb.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(", Android ")
			.append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\nsoc ")
			.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE).append('\n');
		try {
			sb.append("app ").append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).append('\n');
		} catch (Exception e) { }	// versione non disponibile
		if (!ckSafeNote.isEmpty()) sb.append(ckSafeNote).append('\n');
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				int n = 0;
				// Up to five of the newest exit records, numbered from 0, with a trace file per
				// record whose name depends on whether it was a native crash.
				for (ApplicationExitInfo x : ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getHistoricalProcessExitReasons(null, 0, 5)) {
					sb.append("\nexit ").append(n).append(": ").append(new Date(x.getTimestamp()))
						.append(" reason=").append(x.getReason()).append(" status=").append(x.getStatus())
						.append(" importance=").append(x.getImportance()).append(" pss=")
						.append(x.getPss() / 1024).append("MB rss=").append(x.getRss() / 1024).append("MB ")
						.append(x.getDescription());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						try (InputStream in = x.getTraceInputStream()) {
							if (in != null) {
								// Names and data are always appended in pairs so the zip loop's
								// indices stay aligned.
								names.add("exit-" + n + (x.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? ".tombstone.pb" : ".trace.txt"));
								data.add(ckReadAll(in, 16 * 1024 * 1024));
							}
						} catch (Exception e) { sb.append(" (trace: ").append(e).append(')'); }
					}
					n++;
				}
			} catch (Exception e) { sb.append("\nexit reasons: ").append(e); }
		}
		try {
			// The output is read before waitFor, so the process is not left waiting on a full
			// pipe; reading is capped near 4 MB and the wait at 10 seconds.
			Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-b", "crash")
				.redirectErrorStream(true).start();
			byte[] b = ckReadAll(p.getInputStream(), 4 * 1024 * 1024);
			p.waitFor(10, TimeUnit.SECONDS);
			names.add("logcat-crash.txt");
			data.add(b);
		} catch (Exception e) { sb.append("\nlogcat: ").append(e); }
		// Inserting at index 0 in both lists keeps the summary first and the pairs aligned.
		names.add(0, "startup.txt");
		data.add(0, sb.toString().getBytes(StandardCharsets.UTF_8));
		// Locale.US keeps the timestamp in ASCII digits; names only have minute resolution.
		String zipName = "CoreKeeper-startup-crash-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date()) + ".zip";
		File zip = new File(getExternalFilesDir(null), zipName);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < names.size(); i++) {
				out.putNextEntry(new ZipEntry(names.get(i)));
				out.write(data.get(i));
				out.closeEntry();
			}
		} catch (Exception e) {
			Log.w("CkStartup", "report: " + e);
			// A partially written zip is removed so nothing broken is left behind.
			zip.delete();
			return;
		}
		String where = ckPublishDownload(zip.getPath(), zipName, "application/zip");
		// The local copy is deleted only after a successful publish; otherwise the message points
		// to the local path.
		if (where != null) zip.delete();
		else where = zip.getPath();
		Log.w("CkStartup", "the last launch closed before the title screen; report: " + where);
		if (where == null) return;
		final String shown = where;
		// Toasts have to be shown from the UI thread, so the message is posted there; ckContext
		// supplies the activity inside the Runnable.
		runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(ckContext(), "Core Keeper closed while starting last time. A report was saved to " + shown
				+ ": please send it to us.", Toast.LENGTH_LONG).show();
		} });
	}

	// --- Temperatura e log ---

	// Scrive la logcat in path; -1 se fallisce o non finisce entro 20 s.
	public int ckDumpLogcat(String path) {
		// Writes the main, system and crash buffers to the file through logcat's -f option and
		// returns logcat's exit code. A timeout destroys the process and returns -1.
		try {
			Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
				"-b", "main", "-b", "system", "-b", "crash", "-f", path)
				.redirectErrorStream(true).start();
			if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroy(); return -1; }
			return p.exitValue();
		} catch (Exception e) { Log.w("CkLog", "logcat: " + e); return -1; }
	}

	// {stato termico, margine termico previsto a 10 s}
	public float[] ckThermal() {
		// Returns {thermal status, headroom forecast for 10 seconds}: {-1, NaN} without a
		// PowerManager, and headroom NaN below API 30.
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		if (pm == null) return new float[] { -1f, Float.NaN };
		float head = Float.NaN;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) head = pm.getThermalHeadroom(10);
		return new float[] { pm.getCurrentThermalStatus(), head };
	}

	// --- Vibrazione del tasto touch ---
	//
	// Gira su un HandlerThread per non bloccare il chiamante.
	private Vibrator ckVibrator;
	/**
	 * Cached from the first vibration, together with the Vibrator, on the haptics thread.
	 */
	private boolean ckVibratorAmplitude;
	/**
	 * Static, so every instance posts to the same single background looper.
	 */
	private static Handler ckHaptics;

	/**
	 * The amplitude is strength*25.5 clamped to 1..255: 4 gives 102, 10 gives 255, 0 gives 1. With
	 * amplitude control a 14 ms pulse is used; without it the length scales instead, 4+2*strength
	 * ms, so strength 5 gives 14 ms at the default amplitude.
	 */
	public void ckVibrate(final int strength) {
		if (ckHaptics == null) {
			HandlerThread t = new HandlerThread("CkHaptics");
			t.start();
			ckHaptics = new Handler(t.getLooper());
		}
		ckHaptics.post(new Runnable() { public void run() {
			try {
				if (ckVibrator == null) {
					ckVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					if (ckVibrator == null) return;
					ckVibratorAmplitude = ckVibrator.hasAmplitudeControl();
				}
				int strengthAmplitude = Math.max(1, Math.min(255, Math.round(strength * 25.5f)));
				long milliseconds = ckVibratorAmplitude ? 14 : 4 + 2 * strength;
				ckVibrator.vibrate(VibrationEffect.createOneShot(milliseconds, ckVibratorAmplitude ? strengthAmplitude : VibrationEffect.DEFAULT_AMPLITUDE));
			} catch (Exception e) { Log.w("CkTouch", "vibrazione: " + e); }
		} });
	}

	// --- Controller ---
	private static final HashSet<Integer> ckPadSeen = new HashSet<>();
	/**
	 * Guards the axes, hat, held and pressed bits, the activity counter and the trigger minimums,
	 * which key, motion and poll calls share.
	 */
	private static final Object ckPadLock = new Object();
	/**
	 * Only ever increments; ckPadPoll reports its low 20 bits so the value stays exact in a float.
	 */
	private static int ckPadActivity;	// contatore di pressioni e spostamenti oltre la soglia

	public static volatile boolean ckPadConsume;	// se true gli eventi del controller non arrivano a Unity
	/**
	 * Stays -1 until ckPadWatch runs the first count on resume.
	 */
	public static volatile int ckPadCount = -1;
	public static volatile String ckPadLastKey = "";
	/**
	 * Incremented on every first press of a pad key, mapped or not, so a reader can tell a new
	 * press from an unchanged ckPadLastKey.
	 */
	public static volatile int ckPadKeySeq;

	// Conta i controller collegati con tasti da gamepad o con assi da joystick.
	private void ckPadCountUpdate() {
		// Counts physical pads that have the full gamepad source bits or a joystick X axis; pads
		// with neither are not counted.
		int n = 0;
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice d = InputDevice.getDevice(id);
			if (!ckIsPad(d)) continue;
			boolean keys = (d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
			boolean axes = d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null;
			if (keys || axes) n++;
		}
		ckPadCount = n;
	}

	private InputManager.InputDeviceListener ckPadCounter;

	/**
	 * The listener is registered once per instance, on the calling (UI) thread's looper, and
	 * unregistered at destroy; every resume also recounts, so changes while paused are picked up.
	 */
	private void ckPadWatch() {
		if (ckPadCounter == null) {
			ckPadCounter = new InputManager.InputDeviceListener() {
				public void onInputDeviceAdded(int id) { ckPadCountUpdate(); }
				public void onInputDeviceRemoved(int id) { ckPadCountUpdate(); }
				public void onInputDeviceChanged(int id) { ckPadCountUpdate(); }
			};
			((InputManager)getSystemService(INPUT_SERVICE)).registerInputDeviceListener(ckPadCounter, null);
		}
		ckPadCountUpdate();
	}

	// --- Scelta di uno zip ---
	private static final int CK_PICK_REQUEST = 50599;
	/**
	 * Destination path, read in onActivityResult when the result comes back.
	 */
	private static String ckPickTarget;
	public static volatile int ckPickState;	// 1 in scelta, 2 copiato, 3 annullato, 4 errore
	public static volatile String ckPickError;

	/**
	 * State becomes 1 before the picker is posted, so pollers see "picking" at once. A failure to
	 * launch the picker sets state 4 with the error text.
	 */
	public void ckPickZip(String path) {
		ckPickTarget = path;
		ckPickError = null;
		ckPickState = 1;
		runOnUiThread(new Runnable() { public void run() {
			try {
				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
					"application/zip", "application/x-zip-compressed", "application/octet-stream" });
				startActivityForResult(i, CK_PICK_REQUEST);
			} catch (Exception e) { ckPickError = String.valueOf(e); ckPickState = 4; }
		} });
	}

	// Copia il documento scelto in ckPickTarget su un altro thread.
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CK_PICK_REQUEST) return;
		// A cancel, missing data or missing target sets state 3; on success the state stays 1
		// until the copy thread sets 2 or 4.
		if (resultCode == RESULT_OK && data != null && data.getData() != null && ckPickTarget != null) {
			final Uri uri = data.getData();
			final String target = ckPickTarget;
			// The copy runs on its own thread and replaces any existing file at the target.
			new Thread(new Runnable() { public void run() {
				try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
					if (in == null) throw new IOException("no stream for " + uri);
					byte[] b = new byte[65536]; int n;
					while ((n = in.read(b)) > 0) out.write(b, 0, n);
					ckPickState = 2;
				} catch (Exception e) { ckPickError = String.valueOf(e); ckPickState = 4; }
			} }, "CkPickZip").start();
			return;
		}
		ckPickState = 3;
	}

	/**
	 * Schedules a fresh launch task, when the package has a launch intent, and then ends the
	 * process with status 0.
	 */
	public void ckRestart() {
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (i != null) startActivity(Intent.makeRestartActivityTask(i.getComponent()));
		Runtime.getRuntime().exit(0);
	}

	// Dispositivo fisico con sorgente gamepad o joystick.
	private static boolean ckIsPad(InputDevice d) {
		// Virtual devices are excluded, and either the gamepad or the joystick source bit is
		// enough.
		return d != null && !d.isVirtual() && (d.getSources()
			& (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) != 0;
	}

	/**
	 * Start at 0 and only decrease. Once a trigger resting at -1 is seen, z=0 maps to (0+1)/2=0.5
	 * and z=1 to 1; before that the raw value passes through.
	 */
	private static float ckPadMinZ = 0f, ckPadMinRz = 0f;	// minimi visti dei grilletti su Z/Rz

	/**
	 * Maps keys to bits 0..16 of the state word ckPadPoll returns; any other key gives 0 and is
	 * passed on by ckPadKey.
	 */
	private static int ckPadBit(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A: return 1 << 0;
			case KeyEvent.KEYCODE_BUTTON_B: return 1 << 1;
			case KeyEvent.KEYCODE_BUTTON_X: return 1 << 2;
			case KeyEvent.KEYCODE_BUTTON_Y: return 1 << 3;
			case KeyEvent.KEYCODE_BUTTON_L1: return 1 << 4;
			case KeyEvent.KEYCODE_BUTTON_R1: return 1 << 5;
			case KeyEvent.KEYCODE_BUTTON_L2: return 1 << 6;
			case KeyEvent.KEYCODE_BUTTON_R2: return 1 << 7;
			case KeyEvent.KEYCODE_BUTTON_SELECT: return 1 << 8;
			case KeyEvent.KEYCODE_BUTTON_START: return 1 << 9;
			case KeyEvent.KEYCODE_BUTTON_THUMBL: return 1 << 10;
			case KeyEvent.KEYCODE_BUTTON_THUMBR: return 1 << 11;
			case KeyEvent.KEYCODE_DPAD_UP: return 1 << 12;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 1 << 13;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 1 << 14;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 1 << 15;
			case KeyEvent.KEYCODE_BUTTON_MODE: return 1 << 16;
			default: return 0;
		}
	}

	private static final float[] ckPadAxis = new float[6];	// stick sinistro X Y, secondo stick X Y, grilletti L R
	private static float ckPadHatX, ckPadHatY;
	private static int ckPadHeld, ckPadPressed;	// Pressed resta finche' ckPadPoll non lo legge

	/**
	 * True when the device reports a range for that axis on the given source.
	 */
	private static boolean ckHas(InputDevice d, int axis, int source) {
		return d.getMotionRange(axis, source) != null;
	}

	// Un mouse e' stato usato negli ultimi 400 ms.
	public static boolean ckMouseRecent() {
		// Compares against uptimeMillis, the same clock ckMouseSeen uses to set the deadline.
		return android.os.SystemClock.uptimeMillis() < ckMouseUntil;
	}

	private static volatile long ckMouseUntil;

	private static void ckMouseSeen(MotionEvent ev) {
		// Either a mouse tool type on the first pointer or a mouse source extends the window by
		// 400 ms.
		if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
			|| ev.isFromSource(InputDevice.SOURCE_MOUSE))
			ckMouseUntil = android.os.SystemClock.uptimeMillis() + 400;
	}

	@Override public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only records mouse use; the event always continues through normal dispatch.
		ckMouseSeen(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override public boolean dispatchGenericMotionEvent(MotionEvent mv) {
		ckMouseSeen(mv);
		// Only joystick MOVE events from physical pads update the pad state, and they are withheld
		// from Unity when ckPadConsume is set.
		if ((mv.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				&& mv.getAction() == MotionEvent.ACTION_MOVE
				&& ckIsPad(mv.getDevice())) {
			ckPadMotion(mv);
			if (ckPadConsume) return true;
		}
		return super.dispatchGenericMotionEvent(mv);
	}

	/**
	 * Chooses the right stick from Z/Rz or Rx/Ry depending on the layout, and takes each trigger
	 * as the larger of its two axes. It then stores all six axes plus the hat under the lock,
	 * counting each crossing above 0.5 as activity.
	 */
	private void ckPadMotion(MotionEvent ev) {
		InputDevice d = ev.getDevice();
		ckPadDescribe(d);
		int s = ev.getSource();
		boolean gotZ = ckHas(d, MotionEvent.AXIS_Z, s) && ckHas(d, MotionEvent.AXIS_RZ, s);
		boolean gotR = ckHas(d, MotionEvent.AXIS_RX, s) && ckHas(d, MotionEvent.AXIS_RY, s);
		boolean gotT = ckHas(d, MotionEvent.AXIS_LTRIGGER, s) || ckHas(d, MotionEvent.AXIS_BRAKE, s)
			|| ckHas(d, MotionEvent.AXIS_RTRIGGER, s) || ckHas(d, MotionEvent.AXIS_GAS, s);
		// Z/Rz e Rx/Ry senza assi dei grilletti: Z/Rz sono i grilletti, lo stick destro e' Rx/Ry
		boolean psLayout = gotZ && gotR && !gotT;
		float rx = 0, ry = 0;
		// Z/Rz is preferred for the right stick unless the layout test treats it as triggers, in
		// which case Rx/Ry is used.
		if (gotZ && !psLayout) { rx = ev.getAxisValue(MotionEvent.AXIS_Z); ry = ev.getAxisValue(MotionEvent.AXIS_RZ); }
		else if (gotR) { rx = ev.getAxisValue(MotionEvent.AXIS_RX); ry = ev.getAxisValue(MotionEvent.AXIS_RY); }
		// The larger of the two axes is taken, so whichever one the device reports is the one
		// used.
		float lt = Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER), ev.getAxisValue(MotionEvent.AXIS_BRAKE));
		float rt = Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER), ev.getAxisValue(MotionEvent.AXIS_GAS));

		synchronized (ckPadLock) {
			if (psLayout) {
				// riporta a 0..1 i grilletti che partono da -1
				float z = ev.getAxisValue(MotionEvent.AXIS_Z), rz = ev.getAxisValue(MotionEvent.AXIS_RZ);
				ckPadMinZ = Math.min(ckPadMinZ, z);
				ckPadMinRz = Math.min(ckPadMinRz, rz);
				lt = Math.max(lt, (z - ckPadMinZ) / (1f - ckPadMinZ));
				rt = Math.max(rt, (rz - ckPadMinRz) / (1f - ckPadMinRz));
			}
			float[] comuni = { ev.getAxisValue(MotionEvent.AXIS_X), ev.getAxisValue(MotionEvent.AXIS_Y), rx, ry, lt, rt };
			for (int i = 0; i < 6; i++) {
				// Counts only rising crossings: 0.2 to 0.7 adds one, 0.7 to 0.9 adds none, and
				// dropping back to 0.3 then 0.8 adds another.
				if (Math.abs(comuni[i]) > 0.5f && Math.abs(ckPadAxis[i]) <= 0.5f) ckPadActivity++;
				ckPadAxis[i] = comuni[i];
			}
			float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X), hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// One event adds at most one hat activity even if both hat axes cross together.
			if ((Math.abs(hx) > 0.5f && Math.abs(ckPadHatX) <= 0.5f)
				|| (Math.abs(hy) > 0.5f && Math.abs(ckPadHatY) <= 0.5f)) ckPadActivity++;
			ckPadHatX = hx;
			ckPadHatY = hy;
		}
	}

	// Stato del controller: {bit dei tasti (croce compresa), contatore di attivita', 6 assi}.
	public static float[] ckPadPoll() {
		// Combines held and pressed bits, so a press released before the poll still shows once,
		// and adds d-pad bits 12..15 from the hat (negative Y is up). Pressed bits are cleared on
		// every poll. Result: [0] bits, [1] activity, [2..7] axes.
		synchronized (ckPadLock) {
			int bits = ckPadHeld | ckPadPressed;
			if (ckPadHatY < -0.5f) bits |= 1 << 12;
			if (ckPadHatY > 0.5f) bits |= 1 << 13;
			if (ckPadHatX < -0.5f) bits |= 1 << 14;
			if (ckPadHatX > 0.5f) bits |= 1 << 15;
			ckPadPressed = 0;
			float[] r = new float[8];
			r[0] = bits;
			r[1] = ckPadActivity & 0xfffff;
			System.arraycopy(ckPadAxis, 0, r, 2, 6);
			return r;
		}
	}

	// Registra una volta nel log nome, id e assi di ogni controller.
	private static boolean ckPadListening;
	/**
	 * Logs each device once per connection, and the first call in the process registers a removal
	 * listener that clears the shared pad state.
	 */
	private void ckPadDescribe(InputDevice d) {
		// HashSet.add returns false for an id already logged, which ends the call here.
		if (!ckPadSeen.add(d.getId())) return;
		StringBuilder sb = new StringBuilder("pad '").append(d.getName()).append("' ")
			.append(String.format("%04x:%04x", d.getVendorId(), d.getProductId()))
			.append(" sources=0x").append(Integer.toHexString(d.getSources())).append(" axes:");
		for (InputDevice.MotionRange r : d.getMotionRanges())
			sb.append(' ').append(MotionEvent.axisToString(r.getAxis()))
				.append('[').append(r.getMin()).append(',').append(r.getMax()).append(']');
		Log.i("CkPad", sb.toString());
		if (!ckPadListening) {
			ckPadListening = true;
			((InputManager)getSystemService(INPUT_SERVICE)).registerInputDeviceListener(new InputManager.InputDeviceListener() {
				@Override public void onInputDeviceAdded(int id) { }
				@Override public void onInputDeviceChanged(int id) { }
				// al distacco azzera tasti e assi ancora premuti
				@Override public void onInputDeviceRemoved(int id) {
					// Removing any device clears all held bits and axes, but not ckPadPressed, so
					// an unpolled press is still reported once.
					ckPadSeen.remove(id);
					synchronized (ckPadLock) {
						ckPadHeld = 0;
						Arrays.fill(ckPadAxis, 0f);
						ckPadHatX = 0; ckPadHatY = 0;
					}
				}
			}, null);
		}
	}

	/**
	 * Records a description of every first press from a pad, and updates held and pressed bits
	 * only for mapped keys. It returns ckPadConsume, so with consumption off the event still
	 * reaches Unity.
	 */
	private boolean ckPadKey(KeyEvent ev) {
		// ignora i tasti di ripiego generati dal sistema
		if ((ev.getFlags() & KeyEvent.FLAG_FALLBACK) != 0) return false;
		InputDevice d = ev.getDevice();
		if (!ckIsPad(d)) return false;
		int bit = ckPadBit(ev.getKeyCode());
		if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
			ckPadLastKey = KeyEvent.keyCodeToString(ev.getKeyCode()).replace("KEYCODE_", "")
				+ " (scan " + ev.getScanCode() + ")" + (bit == 0 ? " - not used" : "");
			ckPadKeySeq++;
		}
		if (bit == 0) return false;
		ckPadDescribe(d);
		synchronized (ckPadLock) {
			if (ev.getAction() == KeyEvent.ACTION_DOWN) {
				// Auto-repeat downs re-set the pressed bit but add activity only when the key was
				// not already held.
				if ((ckPadHeld & bit) == 0) ckPadActivity++;
				ckPadHeld |= bit;
				ckPadPressed |= bit;
			} else if (ev.getAction() == KeyEvent.ACTION_UP)
				ckPadHeld &= ~bit;
		}
		return ckPadConsume;
	}

	// --- Partita in LAN ---

	// Indirizzi IPv4 attivi come "interfaccia|indirizzo|broadcast|prefisso".
	public static String[] ckLanAddresses() {
		// Lists only IPv4 addresses on interfaces that are up and not loopback; the broadcast
		// field is empty when the interface has none. An error stops the listing and returns
		// whatever was collected so far.
		List<String> out = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InterfaceAddress a : ni.getInterfaceAddresses()) {
					if (!(a.getAddress() instanceof Inet4Address)) continue;
					InetAddress bc = a.getBroadcast();
					out.add(ni.getName() + "|" + a.getAddress().getHostAddress() + "|"
						+ (bc != null ? bc.getHostAddress() : "") + "|" + a.getNetworkPrefixLength());
				}
			}
		} catch (Exception e) { Log.w("CkLan", "interfaces: " + e); }
		return out.toArray(new String[0]);
	}

	private WifiManager.WifiLock ckLanFast;
	private WifiManager.MulticastLock ckLanLock;

	// Wi-Fi a bassa latenza e servizio in primo piano durante la partita in LAN.
	public void ckLanLowLatency(boolean on) {
		// The lock is not reference-counted, and the isHeld checks make repeated calls harmless.
		// The foreground service is started or stopped in a separate try, so a lock error does not
		// skip it; a missing WifiManager returns before the service part.
		try {
			if (ckLanFast == null) {
				WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
				if (wm == null) return;
				// The lock is created once and reused by later calls.
				ckLanFast = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "CoreKeeperLan");
				ckLanFast.setReferenceCounted(false);
			}
			if (on && !ckLanFast.isHeld()) ckLanFast.acquire();
			else if (!on && ckLanFast.isHeld()) ckLanFast.release();
			Log.i("CkLan", "Wi-Fi a bassa latenza: " + on);
		} catch (Exception e) { Log.w("CkLan", "wifi lock: " + e); }
		try {
			Intent i = new Intent(this, CkLanService.class);
			if (on) startForegroundService(i);
			else stopService(i);
		} catch (Exception e) { Log.w("CkLan", "servizio: " + e); }
	}

	public void ckLanLock(boolean on) {
		// A non-counted multicast lock: one release undoes any number of acquires, and errors are
		// only logged.
		try {
			if (ckLanLock == null) {
				WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
				if (wm == null) return;
				ckLanLock = wm.createMulticastLock("CoreKeeperLan");
				ckLanLock.setReferenceCounted(false);
			}
			if (on) ckLanLock.acquire();
			else ckLanLock.release();
		} catch (Exception e) { Log.w("CkLan", "multicast lock: " + e); }
	}

	/**
	 * Gives anonymous Runnables the activity as Context, since `this` inside them is the Runnable.
	 */
	private Context ckContext() {
		return this;
	}

	// Servizio in primo piano con wake lock parziale (al massimo 6 ore) per la partita in LAN.
	public static class CkLanService extends Service {
		/**
		 * Created once per service instance and not reference-counted, so repeated start commands
		 * do not stack acquisitions.
		 */
		private PowerManager.WakeLock wake;

		/**
		 * Creates the channel, promotes the service to the foreground (special-use type on API 34
		 * and above), and takes the wake lock with a six-hour timeout. Any failure stops the
		 * service. START_NOT_STICKY means the system does not recreate it after a kill.
		 */
		@Override public int onStartCommand(Intent intent, int flags, int startId) {
			try {
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("ck_lan", "LAN game", NotificationManager.IMPORTANCE_LOW));
				Notification n = new Notification.Builder(this, "ck_lan").setContentTitle("Core Keeper")
					.setContentText("LAN game: the other players stay connected")
					.setSmallIcon(android.R.drawable.stat_sys_upload_done).setOngoing(true).build();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
				else startForeground(1, n);
				if (wake == null) {
					wake = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CoreKeeper:lan");
					wake.setReferenceCounted(false);
					wake.acquire(6 * 60 * 60 * 1000L);
				}
				Log.i("CkLan", "servizio in primo piano attivo");
			} catch (Exception e) {
				Log.w("CkLan", "servizio: " + e);
				stopSelf();
			}
			return START_NOT_STICKY;
		}

		@Override public void onDestroy() {
			// Releases only if still held, since the timeout may already have freed it.
			if (wake != null && wake.isHeld()) wake.release();
			Log.i("CkLan", "servizio in primo piano fermo");
		}

		@Override public IBinder onBind(Intent intent) {
			// Only started and stopped through intents; it offers no binding.
			return null;
		}
	}
}
