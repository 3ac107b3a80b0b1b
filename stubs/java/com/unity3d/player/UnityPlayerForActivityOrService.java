/*
 * Stand-in for the Unity engine's player (the engine is a host and is not rebuilt). It holds a
 * frame layout with one SurfaceView where the engine would draw, and logs one line under the tag
 * "Unity" for each call that reaches it, so a run shows what the activity forwards. Nothing more.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.Arrays;

public class UnityPlayerForActivityOrService {
	public enum MemoryUsage { Medium, High, Critical }

	private static final String TAG = "Unity";
	private final FrameLayout frame;

	public UnityPlayerForActivityOrService(Context context, IUnityPlayerLifecycleEvents events) {
		frame = new FrameLayout(context) {
			@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return log("onKeyDown", keyCode); }
			@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return log("onKeyUp", keyCode); }
			@Override public boolean onTouchEvent(MotionEvent event) { return log("onTouchEvent", event.getActionMasked()); }
			@Override public boolean onGenericMotionEvent(MotionEvent event) { return log("onGenericMotionEvent", event.getActionMasked()); }
		};
		frame.setFocusable(true);
		frame.addView(new SurfaceView(context));
		// The engine reads its command line from the host activity's "unity" extra.
		String cmdLine = context instanceof Activity ? ((Activity)context).getIntent().getStringExtra("unity") : null;
		log("create", context.getClass().getName() + " unity=" + cmdLine);
	}

	private static boolean log(String call, Object arg) {
		Log.i(TAG, call + " " + arg);
		return true;
	}

	public FrameLayout getFrameLayout() { return frame; }
	public void newIntent(Intent intent) { log("newIntent", intent); }
	public void destroy() { log("destroy", ""); }
	public void onStart() { log("onStart", ""); }
	public void onStop() { log("onStop", ""); }
	public void onPause() { log("onPause", ""); }
	public void onResume() { log("onResume", ""); }
	public void onTrimMemory(MemoryUsage usage) { log("onTrimMemory", usage); }
	public void configurationChanged(Configuration config) { log("configurationChanged", config.orientation); }
	public void windowFocusChanged(boolean hasFocus) { log("windowFocusChanged", hasFocus); }
	public boolean injectEvent(KeyEvent event) { return log("injectEvent", event.getAction()); }
	public void addPermissionRequest(PermissionRequest request) { log("addPermissionRequest", request); }

	public void permissionResponse(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		log("permissionResponse", requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
	}
}
