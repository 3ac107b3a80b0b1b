/*
 * Stand-in for the Unity engine's player interface of the same name (the engine is a host and is
 * not rebuilt): a host that hands out its player.
 */
package com.unity3d.player;

public interface IUnityPlayerSupport {
	UnityPlayerForActivityOrService getUnityPlayerConnection();
}
