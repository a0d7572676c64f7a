// Stand-in for Unity's UnityPlayer, written for this project from its callers. It records what it
// is told in public fields that the tests and the example read.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    /** One UnitySendMessage call. */
    public record Message(String gameObject, String method, String message) {
    }

    /** The activity that made the latest player. */
    public static Activity currentActivity;
    /** Every UnitySendMessage call, oldest first, for the game side to read. */
    public static final List<Message> sentMessages = new CopyOnWriteArrayList<>();

    /** The "unity" extra of the creating activity's intent, read when the player is made. */
    public final String commandLine;
    /** pause, resume and focus calls in order: "pause", "resume", "focus", "unfocus". */
    public final List<String> calls = new ArrayList<>();
    public final List<InputEvent> inputEvents = new ArrayList<>();
    public boolean running;
    public boolean focused;
    public Configuration lastConfiguration;
    public Intent lastIntent;
    public int lowMemoryCalls;
    public boolean destroyed;

    private final IUnityPlayerLifecycleEvents mEvents;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        mEvents = events;
        if (context instanceof Activity activity) {
            currentActivity = activity;
            commandLine = activity.getIntent().getStringExtra("unity");
        } else {
            commandLine = null;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new Message(gameObject, method, message));
    }

    /**
     * This only records the call; Unity's player pauses the game.
     */
    public void pause() {
        running = false;
        calls.add("pause");
    }

    public void resume() {
        running = true;
        calls.add("resume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
        calls.add(hasFocus ? "focus" : "unfocus");
    }

    public void configurationChanged(Configuration newConfig) {
        lastConfiguration = newConfig;
    }

    public void newIntent(Intent intent) {
        lastIntent = intent;
    }

    public void lowMemory() {
        lowMemoryCalls++;
    }

    public boolean injectEvent(InputEvent event) {
        inputEvents.add(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return injectEvent(event);
    }

    /** The game unloads: the host is told. */
    public void unload() {
        mEvents.onUnityPlayerUnloaded();
    }

    public void quit() {
        mEvents.onUnityPlayerQuitted();
    }

    public void destroy() {
        destroyed = true;
    }
}
