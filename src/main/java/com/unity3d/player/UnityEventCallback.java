/*
 * Declares a two-method callback contract for pause and resume notifications.
 */
package com.unity3d.player;

public interface UnityEventCallback {
    public void OnPause();

    public void OnResume();
}
