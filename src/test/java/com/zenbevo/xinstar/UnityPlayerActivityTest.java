/*
 * Checks UnityPlayerActivity under Robolectric against the UnityPlayer stub: how the player is
 * created and shown, which lifecycle, input and system events reach it, how notification intents
 * are handed to Firebase, and the PiP settings and guards the game can use. Before each test the
 * activity client controller is swapped for a proxy that stands in for the system server's
 * setPictureInPictureParams and records accepted params in pipParams. After each test the earlier
 * controller is restored. launch() is shared with PictureInPictureControllersTest.
 */
package com.zenbevo.xinstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.AppOpsManager;
import android.app.IActivityClientController;
import android.app.PictureInPictureParams;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Process;
import android.util.Rational;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private static final String TAG = "UnityPlayerActivity";
    /**
     * Params the fake server accepted, oldest first; refused ones never get here.
     */
    private final List<PictureInPictureParams> pipParams = new ArrayList<>();
    /**
     * Kept so removePipServer can restore the controller that the proxy replaced.
     */
    private IActivityClientController previousServer;

    private static void pipFeature(boolean present) {
        // Turns the PiP system feature on or off in Robolectric's shadow package manager before
        // the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, present);
    }

    /** The device, with or without the PiP feature, launches the game's activity. */
    static ActivityController<UnityPlayerActivity> launch(boolean pipFeature) {
        pipFeature(pipFeature);
        // setup() runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Stands for the system server's end of setPictureInPictureParams: it keeps the params it is
     *  sent and refuses aspect ratios outside 1:2.39 to 2.39:1, as Android does. */
    @Before
    public void installPipServer() throws Exception {
        // The real controller; the proxy forwards every other method to it.
        IActivityClientController platform = ActivityTaskManager.getService().getActivityClientController();
        previousServer = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("setPictureInPictureParams")) {
                        return method.invoke(platform, args);
                    }
                    // The second argument carries the params.
                    PictureInPictureParams params = (PictureInPictureParams) args[1];
                    // Params without an aspect ratio count as 1, which always passes the check.
                    float ratio = params.hasSetAspectRatio() ? params.getAspectRatioFloat() : 1;
                    // 100/239 is 1:2.39 as a float, about 0.418; for example, 1/100 = 0.01 falls
                    // below it and is refused.
                    if (ratio < 100f / 239 || ratio > 2.39f) {
                        throw new IllegalArgumentException("Invalid aspect ratio " + ratio);
                    }
                    pipParams.add(params);
                    return null;
                }));
    }

    @After
    public void removePipServer() {
        ActivityClient.setActivityClientController(previousServer);
    }

    /**
     * Overrides the command-line hook so the test can see its result reach the player.
     */
    public static class RewritingActivity extends UnityPlayerActivity {
        @Override
        protected String updateUnityCommandLineArguments(String cmdLine) {
            return cmdLine + " -rewritten";
        }
    }

    @Test
    public void startShowsThePlayerMadeFromTheUnityExtra() {
        pipFeature(true);
        UnityPlayerActivity a = Robolectric.buildActivity(RewritingActivity.class,
                new Intent().putExtra("unity", "-logFile x")).setup().get();
        UnityPlayer player = a.mUnityPlayer;

        // The "unity" extra "-logFile x" passes through the hook, which appends " -rewritten".
        assertEquals("-logFile x -rewritten", player.commandLine);
        // The player is the first child of the content view.
        assertSame(player, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(Lifecycle.State.RESUMED, a.getLifecycle().getCurrentState());
        // setup() alone gives the player a single resume and no focus call.
        assertEquals(List.of("resume"), player.calls);
        assertTrue(a.isPipSupport());
        Rect shown = new Rect();
        player.getGlobalVisibleRect(shown);
        // The most recent params sent use the player's on-screen rectangle as the source rect
        // hint.
        assertEquals(shown, pipParams.get(pipParams.size() - 1).getSourceRectHint());
    }

    @Test
    public void lifecycleReachesThePlayerOnceEach() {
        ActivityController<UnityPlayerActivity> c = launch(false);
        UnityPlayer player = c.get().mUnityPlayer;
        // Without the PiP feature, each callback reaches the player once; stop adds nothing after
        // pause.
        c.windowFocusChanged(true).windowFocusChanged(false).pause().stop();
        assertEquals(List.of("resume", "focus", "unfocus", "pause"), player.calls);

        shadowOf(c.get()).setInMultiWindowMode(true);
        // In multi-window mode, restart resumes the player, making the fifth call.
        c.restart();
        assertEquals(5, player.calls.size());
        c.resume().pause();
        // Resume and pause then add nothing; stop brings the sixth call, a pause.
        assertEquals(5, player.calls.size());
        c.stop();
        assertEquals(List.of("resume", "focus", "unfocus", "pause", "resume", "pause"), player.calls);

        c.destroy();
        assertTrue(player.destroyed);
        assertEquals(Lifecycle.State.DESTROYED, c.get().getLifecycle().getCurrentState());
    }

    @Test
    public void inputAndSystemEventsReachThePlayer() {
        ActivityController<UnityPlayerActivity> c = launch(false);
        UnityPlayerActivity a = c.get();
        UnityPlayer player = a.mUnityPlayer;
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        // This constructor builds an ACTION_MULTIPLE event carrying the characters "zen".
        KeyEvent multiple = new KeyEvent(0, "zen", KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        // A joystick source routes the move through dispatchGenericMotionEvent.
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(up);
        a.dispatchKeyEvent(multiple);
        a.dispatchTouchEvent(touch);
        a.dispatchGenericMotionEvent(stick);
        // Each event reaches the player once, in dispatch order.
        assertEquals(List.of(down, up, multiple, touch, stick), player.inputEvents);

        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(landscape);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.lastConfiguration.orientation);

        a.onLowMemory();
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // onLowMemory and TRIM_MEMORY_RUNNING_CRITICAL count as two; TRIM_MEMORY_UI_HIDDEN adds
        // none.
        assertEquals(2, player.lowMemoryCalls);

        c.newIntent(new Intent("zen.OPEN"));
        assertEquals("zen.OPEN", player.lastIntent.getAction());
        // The new intent both reaches the player and replaces the activity's intent.
        assertEquals("zen.OPEN", a.getIntent().getAction());
    }

    @Test
    public void notificationTapsGoToFirebase() {
        ActivityController<UnityPlayerActivity> c = launch(false);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zen://chat")));
        // A VIEW intent with no message id starts no service.
        assertNull(app.getNextStartedService());

        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("zen://chat"))
                .putExtra("google.message_id", "m1").putExtra("from", "sender");
        c.newIntent(tap);
        Intent forwarded = app.getNextStartedService();
        // The forwarded intent has the FCM receive action, targets the Firebase forwarding
        // service, and keeps the tap's extras and data URI.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals(tap.getData(), forwarded.getData());
    }

    /** Forwarding needs a message id, under either key, and a sender. */
    @Test
    public void newIntentForwardsOnlyWithAMessageIdAndASender() {
        ActivityController<UnityPlayerActivity> c = launch(false);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        c.newIntent(new Intent().putExtra("message_id", "s1").putExtra("from", "sender"));
        // The plain "message_id" key also counts as a message id.
        assertEquals("s1", app.getNextStartedService().getStringExtra("message_id"));
        c.newIntent(new Intent().putExtra("google.message_id", "m1"));
        // A message id without "from" is not forwarded, and neither is a game-launch intent.
        assertNull(app.getNextStartedService());
        c.newIntent(new Intent().putExtra("unity", "-x"));
        assertNull(app.getNextStartedService());
    }

    @Test
    public void pipSettingsFromTheGame() {
        UnityPlayerActivity a = launch(true).get();
        assertTrue(a.isPipSupport());
        assertTrue(a.isEnabledPipPermission());
        // Modes 1 to 3 are accepted and each one enables PiP.
        for (int mode = 1; mode <= 3; mode++) {
            assertTrue(a.enablePictureInPictureMode(mode));
            assertTrue(a.isPipEnable());
        }
        a.disablePictureInPictureMode();
        assertFalse(a.isPipEnable());
        a.enablePictureInPictureMode(1);
        // Mode 4 is refused, and the refusal also leaves PiP disabled even though mode 1 was
        // enabled just before.
        assertFalse(a.enablePictureInPictureMode(4));
        assertFalse(a.isPipEnable());

        a.setPipRatio(16, 9);
        // A 16:9 ratio is within the server's range, so it is recorded as sent.
        assertEquals(new Rational(16, 9), pipParams.get(pipParams.size() - 1).getAspectRatio());

        a.openPipSettings();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", settings.getAction());
        // The settings intent targets this app's package through a package: URI.
        assertEquals("package:com.zenbevo.MJS", settings.getDataString());

        List<String> heard = new ArrayList<>();
        a.setAppEventListener(new INativeAppEventListener() {
            @Override
            public void onMultiWindowModeChanged(boolean on, Configuration configuration) {
                heard.add("multi-window " + on);
            }

            @Override
            public void onPictureInPictureModeChanged(boolean on, Configuration configuration) {
                heard.add("pip " + on);
            }
        });
        Configuration config = a.getResources().getConfiguration();
        a.onMultiWindowModeChanged(true, config);
        a.onPictureInPictureModeChanged(true, config);
        // Both window-mode callbacks reach the game's listener in order.
        assertEquals(List.of("multi-window true", "pip true"), heard);

        // Nothing is logged under the tag until debug logging is on; after that, enabling mode 1
        // logs its version first.
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
        a.setDebugLogEnabled(true);
        a.enablePictureInPictureMode(1);
        assertEquals("Using Version 1", ShadowLog.getLogsForTag(TAG).get(0).msg);
    }

    @Test
    public void aRefusedPipRatioFallsBackToTheDefault() {
        UnityPlayerActivity a = launch(true).get();
        pipParams.clear();
        a.setPipRatio(1, 100);
        // 1:100 is refused, so the only params recorded are the fallback ratio 100:239, the
        // narrowest the server accepts.
        assertEquals(List.of(new Rational(100, 239)), pipParams.stream().map(PictureInPictureParams::getAspectRatio).toList());
    }

    /** Leaves the app both ways the system offers; answers whether the activity went into PiP. */
    private static boolean leavingEntersPip(ActivityController<UnityPlayerActivity> c) {
        // The system's PiP request must be answered with true before the user-leaving hint is
        // tried.
        assertTrue(c.get().onPictureInPictureRequested());
        c.userLeaving();
        return c.get().isInPictureInPictureMode();
    }

    @Test
    public void leavingTheAppEntersPip() {
        // Covers both entry paths: the user-leaving hint and the system's PiP request.
        for (boolean byHint : new boolean[] {true, false}) {
            ActivityController<UnityPlayerActivity> c = launch(true);
            UnityPlayerActivity a = c.get();
            a.enablePictureInPictureMode(2);
            if (byHint) {
                c.userLeaving();
            } else {
                assertTrue(a.onPictureInPictureRequested());
            }
            assertTrue(a.isInPictureInPictureMode());
            // Told of the entry, the deferring controller waits for PiP instead of pausing.
            c.pause();
            // The pause is held back, so the player keeps running.
            assertTrue(a.mUnityPlayer.running);
        }
    }

    @Test
    public void eachGuardKeepsPipFromStarting() {
        ActivityController<UnityPlayerActivity> unsupported = launch(false);
        assertFalse(unsupported.get().enablePictureInPictureMode(1));
        // Without the PiP feature, enabling fails and leaving does not enter PiP.
        assertFalse(leavingEntersPip(unsupported));

        // With the feature but no mode enabled, leaving does not enter PiP.
        assertFalse(leavingEntersPip(launch(true)));

        ActivityController<UnityPlayerActivity> inPip = launch(true);
        inPip.get().enablePictureInPictureMode(1);
        inPip.userLeaving();
        inPip.get().setDebugLogEnabled(true);
        // The answer is true only because the activity is already in PiP; no second entry is
        // logged.
        assertTrue(leavingEntersPip(inPip));
        assertTrue(ShadowLog.getLogsForTag(TAG).stream().noneMatch(log -> log.msg.contains("Enter PictureInPicture")));

        ActivityController<UnityPlayerActivity> denied = launch(true);
        denied.get().enablePictureInPictureMode(1);
        shadowOf(denied.get().getSystemService(AppOpsManager.class)).setMode(
                "android:picture_in_picture", Process.myUid(), "com.zenbevo.MJS", AppOpsManager.MODE_IGNORED);
        assertFalse(denied.get().isEnabledPipPermission());
        assertFalse(leavingEntersPip(denied));
    }

    @Test
    public void unloadQuitAndLaunchedActivities() {
        ActivityController<UnityPlayerActivity> c = launch(true);
        UnityPlayerActivity a = c.get();
        a.enablePictureInPictureMode(1);
        a.startActivityForResult(new Intent(Intent.ACTION_PICK), 1);
        // Right after starting an activity for a result, leaving does not enter PiP; after a pause
        // and resume it does again.
        assertFalse(leavingEntersPip(c));
        c.pause().resume();
        assertTrue(leavingEntersPip(c));

        a.setDebugLogEnabled(true);
        a.mUnityPlayer.quit();
        // With debug logging on, a quit from the game is logged.
        assertTrue(ShadowLog.getLogsForTag(TAG).stream().anyMatch(log -> log.msg.equals("onUnityPlayerQuitted")));
        a.mUnityPlayer.unload();
        // Unloading sends the task to the back without finishing the activity.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }
}
