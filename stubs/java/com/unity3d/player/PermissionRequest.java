/*
 * Stand-in for the Unity engine's permission request (the engine is a host and is not rebuilt):
 * the player queues these; the host only passes them on.
 */
package com.unity3d.player;

public class PermissionRequest {
}
