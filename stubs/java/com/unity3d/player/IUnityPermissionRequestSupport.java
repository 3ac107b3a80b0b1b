/*
 * Stand-in for the Unity engine's player interface of the same name (the engine is a host and is
 * not rebuilt): a host that takes the player's permission requests.
 */
package com.unity3d.player;

public interface IUnityPermissionRequestSupport {
	void requestPermissions(PermissionRequest request);
}
