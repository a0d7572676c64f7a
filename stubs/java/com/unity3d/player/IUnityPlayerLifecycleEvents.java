// Stand-in for Unity's IUnityPlayerLifecycleEvents, written for this project from its callers.
package com.unity3d.player;

/** What the player tells its host when the game unloads or quits. */
public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
