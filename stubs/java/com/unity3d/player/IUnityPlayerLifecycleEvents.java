/*
 * Stand-in for the Unity engine's player interface of the same name (the engine is a host and is
 * not rebuilt): how the player tells its host that it unloaded or quit.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
	void onUnityPlayerUnloaded();
	void onUnityPlayerQuitted();
}
