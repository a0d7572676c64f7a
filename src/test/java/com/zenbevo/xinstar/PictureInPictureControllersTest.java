/*
 * Drives UnityPlayerActivity through Robolectric lifecycles in each PiP mode, 0 to 3, and checks
 * which pause, resume and focus calls reach the recording UnityPlayer stub. launch() builds a
 * resumed, focused activity and picks the mode. drive() then runs steps and records what the
 * player was told during each one, so every expectation reads as a '|'-separated trace in which an
 * empty segment means the player heard nothing. The fields c, a, player and config are shared by
 * these helpers and replaced on each launch, so one test can relaunch several times. The last test
 * exercises UnityPlayerProxy on its own.
 */
package com.zenbevo.xinstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.StringJoiner;

@RunWith(RobolectricTestRunner.class)
public class PictureInPictureControllersTest {
    private ActivityController<UnityPlayerActivity> c;
    private UnityPlayerActivity a;
    private UnityPlayer player;
    private Configuration config;

    /** The game, resumed and focused, picks a PiP mode (0: the default controller). */
    private void launch(int mode) {
        c = UnityPlayerActivityTest.launch(true).windowFocusChanged(true);
        a = c.get();
        player = a.mUnityPlayer;
        // A copy of the launch configuration, later passed to onPictureInPictureModeChanged;
        // assertSame checks against this exact instance.
        config = new Configuration(a.getResources().getConfiguration());
        a.enablePictureInPictureMode(mode);
    }

    private void setInPip(boolean inPip) {
        // Sets the Robolectric shadow's isInPictureInPictureMode field by reflection; the exit
        // step clears it before reporting the PiP exit, so the activity sees itself out of PiP.
        ReflectionHelpers.setField(shadowOf(a), "isInPictureInPictureMode", inPip);
    }

    /** Runs the steps; gives what each one told the player, steps apart by '|'. */
    private String drive(Runnable... steps) {
        StringJoiner told = new StringJoiner("|");
        for (Runnable step : steps) {
            // Clearing before each step keeps each segment to that step's calls only.
            player.calls.clear();
            step.run();
            told.add(String.join(" ", player.calls));
        }
        return told.toString();
    }

    /** As Android drives it: enter PiP on leaving, hide, show, exit to full screen, then a pause. */
    private String pipCycle(int mode) {
        return pipCycle(mode, false);
    }

    private String pipCycle(int mode, boolean resizable) {
        launch(mode);
        // The MultiWindowSupport stub reads multi-window mode as allowing resizable windows, so
        // this picks the resizable variant of the cycle.
        shadowOf(a).setInMultiWindowMode(resizable);
        return drive(
                () -> {
                    // Step one: the user leaves, the activity pauses, PiP is entered and focus is
                    // lost.
                    c.userLeaving().pause();
                    a.onPictureInPictureModeChanged(true, config);
                    c.windowFocusChanged(false);
                },
                c::stop,
                c::restart,
                () -> {
                    // The exit step clears the PiP flag first, then reports the exit, then resumes
                    // and refocuses.
                    setInPip(false);
                    a.onPictureInPictureModeChanged(false, config);
                    c.resume().windowFocusChanged(true);
                },
                c::pause);
    }

    @Test
    public void immediateControllerRestoresTheRecordedStateOnExit() {
        // Mode 1 trace: entering tells nothing, stop pauses and unfocuses, restart resumes and
        // focuses, exit runs a full pause and resume, and the last pause passes through.
        assertEquals("|pause unfocus|resume focus|pause unfocus resume focus|pause", pipCycle(1));
        // With resizable windows, only focus moves on exit, and the final pause tells the player
        // nothing.
        assertEquals("|pause unfocus|resume focus|unfocus focus|", pipCycle(1, true));
    }

    @Test
    public void deferringControllerWaitsForKnownCombinations() {
        // Mode 2 reports only stop and restart; the exit and the final pause give empty segments.
        assertEquals("|pause unfocus|resume focus||", pipCycle(2));
    }

    @Test
    public void immediateControllerV2RunsWhileVisibleInPip() {
        // Mode 3 is silent on exit but still passes the final pause.
        assertEquals("|pause unfocus|resume focus||pause", pipCycle(3));
        // The player got the same Configuration instance that the exit step reported.
        assertSame(config, player.lastConfiguration);
    }

    @Test
    public void deferringControllerWaitsOutAPauseWhileExiting() {
        launch(2);
        c.userLeaving().pause();
        a.onPictureInPictureModeChanged(true, config);
        c.windowFocusChanged(false).resume();
        setInPip(false);
        a.onPictureInPictureModeChanged(false, config);
        // Four steps: pause and resume during the exit tell nothing; the deferred pause and
        // unfocus arrive only on the last step.
        assertEquals("|||pause unfocus", drive(c::pause, c::resume,
                () -> c.windowFocusChanged(true), () -> c.pause().windowFocusChanged(false)));
    }

    @Test
    public void deferringControllerRejectsAStopWhileEntering() {
        launch(2);
        c.userLeaving().pause();
        // Stopping between the user leaving and the PiP callback throws, wrapped by the
        // controller's call path.
        RuntimeException e = assertThrows(RuntimeException.class, c::stop);
        // Unwraps down to the innermost RuntimeException cause, which carries the message.
        while (e.getCause() instanceof RuntimeException cause) {
            e = cause;
        }
        assertEquals("Not valid status", e.getMessage());
    }

    /**
     * Six steps: pause, stop, restart, resume, lose focus, regain focus.
     */
    private String lifecycle() {
        return drive(c::pause, c::stop, c::restart, c::resume,
                () -> c.windowFocusChanged(false), () -> c.windowFocusChanged(true));
    }

    @Test
    public void controllersFollowResizableWindowsAndPip() {
        launch(0);
        setInPip(true);
        // Mode 0 while in PiP: each call reaches the player on its own step; stop and restart give
        // nothing.
        assertEquals("pause|||resume|unfocus|focus", lifecycle());

        launch(1);
        assertEquals("pause|||resume|unfocus|focus", lifecycle());
        launch(1);
        shadowOf(a).setInMultiWindowMode(true);
        // Resizable mode 1 moves pause to stop and resume to restart.
        assertEquals("|pause|resume||unfocus|focus", lifecycle());

        launch(3);
        shadowOf(a).setInMultiWindowMode(true);
        // Resizable mode 3 pauses and unfocuses on pause, and resumes only on resume.
        assertEquals("pause|unfocus||resume||focus", lifecycle());
    }

    @Test
    public void proxyForwardsOnlyChanges() {
        // Built from the Application context, the stub gets no command line and no lifecycle
        // listener.
        UnityPlayer unity = new UnityPlayer(RuntimeEnvironment.getApplication(), null);
        UnityPlayerProxy proxy = new UnityPlayerProxy(unity, new Logger("test"));
        proxy.tryPause();
        proxy.tryUnfocus();
        proxy.tryResume();
        proxy.tryResume();
        proxy.tryFocus();
        proxy.tryFocus();
        proxy.tryPause();
        proxy.tryPause();
        proxy.tryUnfocus();
        proxy.tryUnfocus();
        // The first pause and unfocus, and each repeat, send nothing: only changes of state reach
        // the player.
        assertEquals(List.of("resume", "focus", "pause", "unfocus"), unity.calls);
    }
}
