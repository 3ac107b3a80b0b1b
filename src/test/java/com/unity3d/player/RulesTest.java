/*
 * Checks the rules and branches beneath the jobs: the orientation dead zone, naturally landscape
 * panels, display mode choice, flag files, safe-start steps by crash kind, which exits lead to a
 * report and what it holds, pad axis mapping and removal, and failure paths. It reuses JobsTest's
 * static helpers and Launch, and each test starts from a fresh process. launchAfter chains several
 * simulated launches within one test while the files persist between them.
 */
package com.unity3d.player;

import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static com.unity3d.player.JobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Keeps static activity state from leaking between tests.
	 */
	@Before public void newProcess() throws Exception { Launch.freshProcess(); }

	@Test public void orientationFollowsTheHeldLandscapeOutsideTheDeadZone() {
		addAccelerometer();
		UnityPlayerActivity a = Launch.start();
		// Readings near 270 degrees match ROTATION_90, and readings near 90 match ROTATION_270.
		rotate(Surface.ROTATION_90);
		tilt(50);	// 40 degrees from the quadrant: ignored
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
		tilt(80);	// the other landscape, ROTATION_270
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
		tilt(260);	// back to the displayed landscape
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
		tilt(350);	// upright: not a landscape, so no flip
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
		rotate(Surface.ROTATION_0);
		// Back in portrait, the activity again asks for user landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
	}

	@Test public void aNaturallyLandscapePanelLocksAtOnce() {
		// A 470x320 dp screen on a display that is naturally landscape locks at launch, without
		// waiting for a rotation.
		org.robolectric.RuntimeEnvironment.setQualifiers("w470dp-h320dp");
		ShadowDisplayManager.setNaturallyPortrait(android.view.Display.DEFAULT_DISPLAY, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, Launch.start().getRequestedOrientation());
	}

	@Test public void displayModeIsTheSlowestMultipleElseAtLeastElseFastest() {
		// Mode 4, the 30 Hz mode at another resolution, must never be chosen.
		modes(59.94f, 90f, 120f);
		UnityPlayerActivity a = Launch.start();
		assertEquals(1, a.getWindow().getAttributes().preferredDisplayModeId);	// 60 fps within 0.5 Hz
		assertEquals(2, modeFor(a, 45));	// 90 = 2 x 45
		assertEquals(1, modeFor(a, 30));	// 59.94 ~ 2 x 30; the 30 Hz mode has another resolution
		assertEquals(1, modeFor(a, 50));	// no multiple: the slowest at or above 50
		assertEquals(3, modeFor(a, 144));	// nothing reaches 144: the fastest
		assertEquals(3, modeFor(a, 0));	// uncapped: the fastest
	}

	/**
	 * Both flag files must exist before launch, because the activity reads them at start.
	 */
	@Test public void flagFilesKeepTouchBoostAndStopTheSurfaceVote() throws Exception {
		file("ck-touchboost-on", "");
		file("ck-no-surface-vote", "");
		UnityPlayerActivity a = Launch.start();
		assertTrue(a.getWindow().getFrameRateBoostOnTouchEnabled());
		assertTrue(shadowOf(surface(a)).getFakeSurfaceHolder().getCallbacks().isEmpty());
	}

	/** Launches after an exit of that kind, with the marker left and the given safe-start step. */
	static void launchAfter(int reason, int importance, byte[] trace, String step) throws Exception {
		// A reset is needed again here, because one test calls this several times.
		Launch.freshProcess();
		file("ck-booting", "");
		// With a null step, any ck-safe-start file from an earlier call is kept.
		if (step != null) file("ck-safe-start", step);
		exit(reason, importance, trace);
		Launch.start();
		Launch.join("CkStartup");
	}

	static String step() throws IOException {
		// The step is stored as ASCII digits.
		return new String(Files.readAllBytes(new File(Launch.files(), "ck-safe-start").toPath()), StandardCharsets.US_ASCII);
	}

	@Test public void safeStartAdvancesOnlyForAGraphicsDriverCrash() throws Exception {
		// A crash on UnityGfxDeviceW inside a GPU driver library moves the step from none to 1,
		// then from 1 to 2.
		launchAfter(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, Launch.tombstone("UnityGfxDeviceW", "/vendor/lib64/egl/libGLESv2_adreno.so"), null);
		assertEquals("1", step());
		launchAfter(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, Launch.tombstone("UnityGfxDeviceW", "/vendor/lib64/hw/vulkan.mali.so"), "1");
		assertEquals("2", step());
		assertEquals(3, ShadowToast.shownToastCount());	// a report each time, and the safe-start toast at step 2
		// Step 3 wraps to 0; the system libvulkan.so also counts as a driver.
		launchAfter(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, Launch.tombstone("UnityGfxDeviceW", "/system/lib64/libvulkan.so"), "3");
		assertEquals("0", step());
		assertEquals(4, ShadowToast.shownToastCount());	// no safe-start toast at step 0
		launchAfter(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, Launch.tombstone("UnityMain", "/vendor/lib64/egl/libGLESv2_adreno.so"), "1");
		assertEquals("1", step());	// another thread
		launchAfter(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, Launch.tombstone("UnityGfxDeviceW", "/data/app/lib/libunity.so"), "1");
		assertEquals("1", step());	// another library
		launchAfter(ApplicationExitInfo.REASON_CRASH, 100, Launch.tombstone("UnityGfxDeviceW", "/vendor/lib64/libGLESv2_x.so"), "1");
		assertEquals("1", step());	// not a native crash
	}

	static boolean reported() {
		// Only lines starting with this text count as a report.
		return Launch.logs("CkStartup").stream().anyMatch(m -> m.startsWith("the last launch closed"));
	}

	@Test public void quietExitsAndACleanLastLaunchMakeNoReport() throws Exception {
		Launch.start();	// no marker
		Launch.join("CkStartup");
		assertFalse(reported());
		// The marker was absent before this launch and exists after it, so the launch itself
		// creates it.
		assertTrue(new File(Launch.files(), "ck-booting").exists());
		for (int reason : new int[] { ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED,
				ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE, ApplicationExitInfo.REASON_PACKAGE_UPDATED }) {
			launchAfter(reason, 100, null, null);
			assertFalse(reported());
		}
		// A low-memory kill is reported only at foreground importance 100, not at 400.
		launchAfter(ApplicationExitInfo.REASON_LOW_MEMORY, 400, null, null);	// killed in the background
		assertFalse(reported());
		launchAfter(ApplicationExitInfo.REASON_ANR, 400, null, null);
		assertTrue(reported());
		// The earlier ANR report is cleared so that it cannot satisfy the next check.
		ShadowLog.clear();
		launchAfter(ApplicationExitInfo.REASON_LOW_MEMORY, 100, null, null);	// in the foreground
		assertTrue(reported());
	}

	@Test public void reportHoldsTheSummaryTheLogsThatExistAndTheTraces() throws Exception {
		file("ck-booting", "");
		file("ck-log-prev.txt", "previous");
		file("ck-logcat.txt", "logcat");
		exit(ApplicationExitInfo.REASON_CRASH, 100, "java trace".getBytes(StandardCharsets.UTF_8));
		Map<String, String> report = launchAndReadReport();
		String summary = report.get("startup.txt");
		// Only the log files that exist are included; a Java crash trace is named exit-0.trace.txt
		// instead of .pb.
		assertEquals(Arrays.asList("startup.txt", "ck-log-prev.txt", "ck-logcat.txt", "exit-0.trace.txt", "logcat-crash.txt"), new ArrayList<>(report.keySet()));
		assertTrue(summary.contains("safe start: step 0 (last exit not a GPU driver crash)"));
		assertTrue(summary.contains("exit 0: "));
	}

	@Test public void padStateFollowsHatTriggersAndRemoval() {
		// Declares X, Z, Rz, Rx and Ry, but no trigger or hat ranges.
		InputDevice ps = new InputDevice.Builder().setId(PAD).setName("ps").setExternal(true)
			.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
			.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
			.addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
			.addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
			.addMotionRange(MotionEvent.AXIS_RX, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
			.addMotionRange(MotionEvent.AXIS_RY, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f).build();
		addDevice(ps);
		UnityPlayerActivity a = Launch.start();
		int j = InputDevice.SOURCE_JOYSTICK;
		// Z/Rz with Rx/Ry and no trigger axes: Z/Rz are the triggers, Rx/Ry the right stick.
		a.dispatchGenericMotionEvent(stick(PAD, j, MotionEvent.AXIS_Z, -1f, MotionEvent.AXIS_RZ, -1f, MotionEvent.AXIS_RX, 0.3f,
			MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f));
		a.dispatchGenericMotionEvent(stick(PAD, j, MotionEvent.AXIS_Z, 0f, MotionEvent.AXIS_RZ, 1f, MotionEvent.AXIS_RX, 0.3f,
			MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f));
		float[] poll = UnityPlayerActivity.ckPadPoll();
		assertEquals((1 << 13) | (1 << 14), (int)poll[0]);	// hat down and left
		// The triggers map -1..1 onto 0..1 by (v + 1) / 2: Z = 0 gives 0.5 and Rz = 1 gives 1; Rx
		// 0.3 sits at index 4.
		assertArrayEquals(new float[] { 0f, 0f, 0.3f, 0f, 0.5f, 1f }, Arrays.copyOfRange(poll, 2, 8), 0.0001f);
		assertEquals(2, poll[1], 0f);	// the hat once, the right trigger's crossing once
		a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE, PAD, 0));
		// BUTTON_MODE sets bit 16, and the hat bits stay set while the hat is held.
		assertEquals((1 << 16) | (1 << 13) | (1 << 14), (int)UnityPlayerActivity.ckPadPoll()[0]);
		// Device event 2 removes the pad, which must clear its bits and axes.
		deviceEvent(2, PAD);
		float[] after = UnityPlayerActivity.ckPadPoll();
		assertEquals(0, (int)after[0]);
		assertArrayEquals(new float[6], Arrays.copyOfRange(after, 2, 8), 0f);
	}

	@Test public void missingOrFailedInputsTakeTheirOwnPaths() throws Exception {
		UnityPlayerActivity a = Launch.start();
		assertNull(a.ckAsset("no-such-asset.txt"));
		// A missing source file returns null before any row is inserted.
		assertNull(a.ckPublishDownload(new File(Launch.files(), "missing.zip").getPath(), "missing.zip", "application/zip"));
		assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
		shadowOf(a.getContentResolver()).registerOutputStream(ROW,
			new OutputStream() { @Override public void write(int b) throws IOException { throw new IOException("disk full"); } });
		assertNull(a.ckPublishDownload(file("w.zip", "zip").getPath(), "w.zip", "application/zip"));
		// A failed write returns null and deletes the pending row.
		assertEquals(1, shadowOf(a.getContentResolver()).getDeletedUris().size());

		a.ckPickZip(new File(Launch.files(), "picked.zip").getPath());
		ShadowLooper.idleMainLooper();
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
		// A cancelled picker sets state 3 without any copy.
		assertEquals(3, UnityPlayerActivity.ckPickState);
		a.ckPickZip(new File(Launch.files(), "picked.zip").getPath());
		ShadowLooper.idleMainLooper();
		Uri broken = Uri.parse("content://docs/broken.zip");
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(broken, () -> { throw new IllegalStateException("gone"); });
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(broken));
		Launch.join("CkPickZip");
		// An exception while opening the document sets state 4, and its message is kept in
		// ckPickError.
		assertEquals(4, UnityPlayerActivity.ckPickState);
		assertTrue(UnityPlayerActivity.ckPickError.contains("gone"));
	}
}
