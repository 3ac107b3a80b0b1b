/*
 * Launches UnityPlayerActivity through the manifest's launcher entry and resets its static fields
 * by reflection, so that each test behaves like a new process. logs, join and idle read
 * Robolectric's log and synchronize with the activity's worker threads and loopers, and files is
 * the directory where the activity keeps its files. pb, cat and varint build protobuf bytes, which
 * tombstone uses as a fake native crash trace.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Launches the app as the manifest's launcher entry does, each test as a fresh process. */
final class Launch {
	private Launch() {}

	static Context app() { return RuntimeEnvironment.getApplication(); }

	static Intent intent() {
		// Resolves the launcher activity from the manifest; if there is none, home is null and the
		// dereference below throws.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo home = app().getPackageManager().resolveActivity(main, 0);
		return main.setClassName(home.activityInfo.packageName, home.activityInfo.name);
	}

	static ActivityController<UnityPlayerActivity> controller() {
		// The controller has run no lifecycle step yet; callers choose how far to drive it.
		return Robolectric.buildActivity(UnityPlayerActivity.class, intent());
	}

	static UnityPlayerActivity start() { return controller().setup().get(); }

	/** The activity's static state as a new process has it. */
	static void freshProcess() throws Exception {
		// Every static field that is not final is reset: int, long, float and boolean to their
		// zero values, and every other type to null. The fields set below then get their launch
		// values.
		for (Field f : UnityPlayerActivity.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
			f.setAccessible(true);
			Class<?> t = f.getType();
			f.set(null, t == int.class ? (Object)0 : t == long.class ? (Object)0L : t == float.class ? (Object)0f
				: t == boolean.class ? (Object)false : null);
		}
		set("ckFrameRate", 60);
		set("ckPadCount", -1);
		set("ckSafeNote", "");
		set("ckPadLastKey", "");
		((HashSet<?>)get("ckPadSeen")).clear();
		java.util.Arrays.fill((float[])get("ckPadAxis"), 0f);
	}

	/**
	 * Reads a static field of the activity by name, private ones included.
	 */
	private static Object get(String name) throws Exception {
		Field f = UnityPlayerActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = UnityPlayerActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static List<String> logs(String tag) {
		List<String> out = new ArrayList<>();
		// Returns only the messages, in logging order.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) out.add(i.msg);
		return out;
	}

	/**
	 * The app's external files directory, where the activity's marker, flag and log files are
	 * expected.
	 */
	static File files() { return app().getExternalFilesDir(null); }

	/** Waits for the named worker thread, then runs what it posted to the UI thread. */
	static void join(String threadName) throws InterruptedException {
		// Waits up to 20 s for each live thread with that name; a thread that has already ended,
		// or never started, is skipped.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(threadName)) t.join(20000);
		ShadowLooper.idleMainLooper();
	}

	/** Runs what was posted to the looper of the named thread. */
	static void idle(String threadName) {
		// Runs the tasks queued on that thread's looper.
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getName().equals(threadName)) shadowOf(l).idle();
	}

	/** A protobuf field: varint for a Long, else length-delimited bytes or string. */
	static byte[] pb(int field, Object value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean varint = value instanceof Long;
		varint(out, (field << 3) | (varint ? 0 : 2));
		if (varint) { varint(out, (Long)value); return out.toByteArray(); }
		byte[] b = value instanceof String ? ((String)value).getBytes(java.nio.charset.StandardCharsets.UTF_8) : (byte[])value;
		varint(out, b.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/**
	 * Writes 7 bits per byte, lowest first, setting the high bit on every byte except the last;
	 * for example, 300 becomes 0xAC 0x02.
	 */
	private static void varint(ByteArrayOutputStream out, long v) {
		while ((v & ~0x7fL) != 0) { out.write((int)((v & 0x7f) | 0x80)); v >>>= 7; }
		out.write((int)v);
	}

	/** A tombstone whose crashed thread has the given name and first frame file. */
	static byte[] tombstone(String thread, String file) {
		// Holds two top-level varints, 40 and 42, and two field-16 entries keyed 7 and 42. Entry 7
		// names UnityGfxDeviceW with a frame in libGLESv2_x.so; entry 42 carries the given thread
		// name and the frame with the given file.
		byte[] frame = pb(4, cat(pb(1, 0x1234L), pb(6, file)));
		byte[] other = pb(16, cat(pb(1, 7L), pb(2, cat(pb(1, 7L), pb(2, "UnityGfxDeviceW"), pb(4, pb(6, "/vendor/lib64/libGLESv2_x.so"))))));
		return cat(pb(5, 40L), pb(6, 42L), other, pb(16, cat(pb(1, 42L), pb(2, cat(pb(1, 42L), pb(2, thread), frame)))));
	}
}
