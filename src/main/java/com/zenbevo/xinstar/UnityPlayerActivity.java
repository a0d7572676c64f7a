/*
 * Hosts the Unity player as the activity's content view and forwards input, configuration, memory
 * and intent events to it, while mirroring the activity lifecycle into a LifecycleRegistry.
 * Lifecycle and focus callbacks go to a replaceable controller: onCreate installs a default one,
 * and enablePictureInPictureMode swaps in a PIP-aware variant built from the current lifecycle
 * state. onCreate also checks PIP support and sets the initial PIP parameters. The activity then
 * enters PIP from onUserLeaveHint or onPictureInPictureRequested only when permission, support and
 * enablement all allow it and no started child activity is pending. Notification intents arriving
 * in onNewIntent are also forwarded to Firebase Messaging.
 */
package com.zenbevo.xinstar;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.MultiWindowSupport;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents, LifecycleOwner
{
    /**
     * Intent extra keys read in onNewIntent; the sender key and one of the two message id keys
     * must both be present for a notification to be forwarded.
     */
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";

    /**
     * Created in onCreate; most callbacks below use it without a null check, so they assume
     * onCreate has already run.
     */
    protected UnityPlayer mUnityPlayer;
    protected INativeAppEventListener mAppEventListener;

    private Logger mLogger;
    /**
     * Receives lifecycle, focus and PIP events. It is replaced whole by enablePictureInPictureMode
     * and disablePictureInPictureMode and is never null after onCreate.
     */
    private IUnityPlayerLifeController mUnityPlayerLifeController;
    private UnityPlayerProxy mUnityPlayerProxy;
    private LifecycleRegistry mLifecycleRegistry;
    /**
     * True from a startActivityForResult call until the next onResume, or until that call throws.
     * While it is set, neither PIP path enters PIP.
     */
    private boolean mRequestStartedNewActivity;
    /**
     * mIsPipSupported is decided by initPipSettings and also cleared by setPipRatio below API 26.
     * mIsPipEnabled can be set true only while mIsPipSupported is true.
     */
    private boolean mIsPipSupported = false;
    private boolean mIsPipEnabled = false;

    /**
     * Hook for subclasses: onCreate passes the launch intent's "unity" extra through here and
     * stores the result back before creating the player. Returning the argument leaves it
     * unchanged.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }

    public boolean isPipEnable()
    {
        return mIsPipEnabled;
    }

    public boolean isPipSupport()
    {
        return mIsPipSupported;
    }

    public boolean debugLogEnabled()
    {
        return mLogger.getEnabled();
    }

    public void setDebugLogEnabled(boolean enabled)
    {
        mLogger.setEnalbed(enabled);
    }

    public void setAppEventListener(INativeAppEventListener listener)
    {
        mAppEventListener = listener;
    }

    /**
     * Maps mode to a controller: 1 gives the immediate controller, 2 the deferred one and 3 the V2
     * one. Any other value, an unsupported device, or a failed parameter update installs the
     * default controller and returns false. Each controller is built from getLifecycle(), so this
     * must run after onCreate has created the registry.
     */
    public boolean enablePictureInPictureMode(int mode)
    {
        // check pip is supported or not
        if(!mIsPipSupported)
        {
            mIsPipEnabled = false;
            return false;
        }

        // setup pip
        boolean succeeded = true;
        // Seamless resize can only be set from API 31 (S); on older versions this step is skipped
        // and succeeded stays true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // for android 12 and later
            try
            {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();

                builder.setSeamlessResizeEnabled(false);

                PictureInPictureParams params = builder.build();
                setPictureInPictureParams(params);
            }
            catch (IllegalStateException e)
            {
                succeeded = false;
                mLogger.logWarning("Failed to set setPictureInPictureParams : " + e.getMessage());
            }
        }

        if(succeeded)
        {
            if(mode == 1)
            {
                mLogger.logDebug("Using Version 1");
                mUnityPlayerLifeController = new ImmediatePictureInPictureUnityPlayerController(this, mUnityPlayerProxy, mLogger, getLifecycle());
                mIsPipEnabled = true;
                return true;
            }
            else if(mode == 2)
            {
                mLogger.logDebug("Using Version 2");
                mUnityPlayerLifeController = new DeferPictureInPictureUnityPlayerController(this, mUnityPlayerProxy, mLogger, getLifecycle());
                mIsPipEnabled = true;
                return true;
            }
            else if(mode == 3)
            {
                mLogger.logDebug("Using Version 3");
                mUnityPlayerLifeController = new ImmediatePictureInPictureUnityPlayerControllerV2(this, mUnityPlayerProxy, mLogger, getLifecycle());
                mIsPipEnabled = true;
                return true;
            }
        }

        // unknown mode or failed to enable pip
        mUnityPlayerLifeController = new DefaultUnityPlayerController(this, mUnityPlayerProxy, mLogger);
        mIsPipEnabled = false;
        return false;
    }

    /**
     * Acts only when PIP is enabled, so a second call, or a call before enabling, keeps the
     * current controller.
     */
    public void disablePictureInPictureMode()
    {
        if(mIsPipEnabled)
        {
            mIsPipEnabled = false;
            mUnityPlayerLifeController = new DefaultUnityPlayerController(this, mUnityPlayerProxy, mLogger);
        }
    }
    
    /**
     * Sets a caller-chosen aspect ratio; for example, setPipRatio(16, 9) requests 16:9. A ratio
     * the platform rejects, such as 10:1, raises IllegalArgumentException and falls back to the
     * orientation-based default.
     */
    public void setPipRatio(int x, int y)
    {
        // Below API 26 (O) PIP parameters do not exist, so PIP is also marked unsupported here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            mIsPipSupported = false;
            return;
        }

        try
        {
            Rational aspectRatio = new Rational(x, y);
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio);
            PictureInPictureParams params = builder.build();
            setPictureInPictureParams(params);
        }
        catch (IllegalArgumentException e)
        {
            // Invalid ratio: fall back to the default pip ratio.
            setPipDefaultRatio();
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException is only logged; support and enablement flags stay as they
            // were.
            mLogger.logWarning("Failed To Set Aspect Ratio : " + e.getMessage());
        }
    }

    /**
     * Opens the system PIP settings page for this package. startActivity is routed by the platform
     * Activity into the startActivityForResult override below, so mRequestStartedNewActivity is
     * set until the next onResume.
     */
    public void openPipSettings()
    {
        String packageName = getPackageName();
        Intent intent = new Intent(
                "android.settings.PICTURE_IN_PICTURE_SETTINGS", Uri.fromParts("package", packageName, null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

    /**
     * Runs from onCreate after mUnityPlayer exists. Each failed step (API below 26, no PIP system
     * feature, default ratio not accepted) leaves PIP unsupported and skips adding the layout
     * listener.
     */
    private void initPipSettings()
    {
        // Check API Level
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            mIsPipSupported = false;
            return;
        }

        // Check device supports pip or not
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
        {
            mIsPipSupported = false;
            return;
        }

        // Set default aspect ratio
        if(!setPipDefaultRatio())
        {
            mIsPipSupported = false;
            return;
        }

        // If we set aspect ratio successfully, enable pip.
        mIsPipSupported = true;
        // After each layout change of the player, its visible on-screen bounds become the PIP
        // source rect hint, so the PIP transition starts from where the player currently sits.
        mUnityPlayer.addOnLayoutChangeListener(((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        {
            // Layout changes while in PIP or multi-window are skipped, so the hint keeps the
            // bounds from the last full-window layout.
            if(isInPictureInPictureMode())// Don't execute this event on pip mode
                return;

            if (isInMultiWindowMode()) // Don't execute this event on multi window mode
                return;

            mLogger.logDebug("onLayoutChanged\n Width : " + mUnityPlayer.getWidth() + "\n Height : " + mUnityPlayer.getHeight());
            try
            {
                Rect bounds = new Rect();
                mUnityPlayer.getGlobalVisibleRect(bounds);

                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                builder.setSourceRectHint(bounds);

                PictureInPictureParams params = builder.build();
                setPictureInPictureParams(params);
            }
            catch (IllegalStateException e)
            {
                mLogger.logWarning("Failed to set setPictureInPictureParams on layout changed : " + e.getMessage());
            }
        }));
    }

    /**
     * Returns true only when the parameters were applied. A portrait configuration gets 100:239
     * (taller than wide); any other orientation, including undefined, gets 239:100.
     */
    private boolean setPipDefaultRatio()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return false;
        }

        try
        {
            int orientation = getResources().getConfiguration().orientation;
            Rational aspectRatio;
            if(orientation == Configuration.ORIENTATION_PORTRAIT)
                aspectRatio = new Rational(100, 239);
            else
                aspectRatio = new Rational(239, 100);

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio);
            PictureInPictureParams params = builder.build();
            setPictureInPictureParams(params);

            return true;
        }
        catch (Exception e)
        {
            // Any exception, including a rejected ratio, is logged and reported as false, which
            // makes initPipSettings mark PIP unsupported.
            mLogger.logWarning("Failed to set setPictureInPictureParams for default ratio : " + e.getMessage());
            return false;
        }
    }

    /**
     * Reports whether the user allows PIP for this app through the app-ops setting; below API 26,
     * or without the service, the answer is false.
     */
    public boolean isEnabledPipPermission()
    {
        // Check API Level
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return false;
        }
            
        // Check Permission
        AppOpsManager appOpsManager = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) 
        {
            mLogger.logError("Failed to get AppOpsManager!");
            return false;
        }

        int mode;
        // From API 29 (Q), unsafeCheckOpNoThrow replaces checkOpNoThrow, which is deprecated
        // there; both return the mode without throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOpsManager.unsafeCheckOpNoThrow("android:picture_in_picture",
                    android.os.Process.myUid(), getPackageName());
        } else {
            mode = appOpsManager.checkOpNoThrow("android:picture_in_picture",
                    android.os.Process.myUid(), getPackageName());
        }

        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as no
        // permission.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration config)
    {
        // call 'the super class method'
        super.onPictureInPictureModeChanged(inPictureInPicture, config);

        if(inPictureInPicture)
        {
            LogToFirebaseCrashlytics("onPictureInPictureModeChanged (True)");
            mLogger.logDebug("onPictureInPictureModeChanged (True)");
        }
        else
        {
            LogToFirebaseCrashlytics("onPictureInPictureModeChanged (False)");
            mLogger.logDebug("onPictureInPictureModeChanged (False)");
        }

        // Send Event to the lifecycle controller
        mUnityPlayerLifeController.onPictureInPictureModeChanged(inPictureInPicture, config);

        // The listener is optional and is notified after the controller has handled the change.
        if(mAppEventListener != null)
        {
            mAppEventListener.onPictureInPictureModeChanged(inPictureInPicture, config);
        }
    }

    @Override
    public boolean onPictureInPictureRequested()
    {
        // On android 11 and later, PIP is also started from onPictureInPictureRequested.

        LogToFirebaseCrashlytics("onPictureInPictureRequested");
        mLogger.logDebug(
                "onPictureInPictureRequested \n" +
                "  isPipEnabled : " + mIsPipEnabled + "\n" +
                "  isPipSupported : " + mIsPipSupported + "\n" +
                "  isEnabledPipPermission : " + isEnabledPipPermission() + "\n" +
                "  RequestStartedNewActivity : " + mRequestStartedNewActivity + "\n");

        // The base implementation returns false. From API 30 (R) the result is forced to true even
        // when a check below blocks PIP, which tells the platform the request was handled here
        // instead of falling back to onUserLeaveHint.
        boolean requested = super.onPictureInPictureRequested();
        if(!requested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            requested = true;
            
            // Check conditions
            if(!isEnabledPipPermission())
                return requested;

            if(!mIsPipSupported)
                return requested;

            if(!mIsPipEnabled)
                return requested;

            if(mRequestStartedNewActivity)
            {
                // This activity started another activity, so don't enter PIP mode.
                return requested;
            }
                
            // Request PIP mode
            if(isInPictureInPictureModeForCompatibility())
                return requested;

            try
            {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                
                boolean succeeded = enterPictureInPictureMode(builder.build());
                if(succeeded)
                {
                    mLogger.logDebug("- Enter PictureInPicture Mode");
                    // The controller is told only after the platform accepts the request; a
                    // refusal or an exception only logs and leaves the controller untouched.
                    mUnityPlayerLifeController.onEnteringPictureInPictureMode();
                }
                else
                {
                    mLogger.logDebug("- Failed To Enter PictureInPicture Mode");
                }
            }
            catch (Exception e)
            {
                mLogger.logWarning("- Failed To Enter PictureInPicture Mode : " + e.getMessage());
            }
        }

        return requested;
    }

    /**
     * Only logs and notifies the listener; unlike PIP changes, multi-window changes are not passed
     * to the controller.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig)
    {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        if(isInMultiWindowMode)
        {
            LogToFirebaseCrashlytics("onMultiWindowModeChanged (True)");
            mLogger.logDebug("onMultiWindowModeChanged (True)\n  AllowResizableWindow : " + MultiWindowSupport.getAllowResizableWindow(this));
        }
        else
        {
            LogToFirebaseCrashlytics("onMultiWindowModeChanged (False)");
            mLogger.logDebug("onMultiWindowModeChanged (False)\n  AllowResizableWindow : " + MultiWindowSupport.getAllowResizableWindow(this));
        }

        if(mAppEventListener != null)
        {
            mAppEventListener.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        }
    }

    @Override
    public void onTopResumedActivityChanged (boolean isTopResumedActivity)
    {
        super.onTopResumedActivityChanged(isTopResumedActivity);

        if(isTopResumedActivity)
        {
            LogToFirebaseCrashlytics("onTopResumedActivityChanged (True)");
            mLogger.logDebug("onTopResumedActivityChanged (True)");
        }
        else
        {
            LogToFirebaseCrashlytics("onTopResumedActivityChanged (False)");
            mLogger.logDebug("onTopResumedActivityChanged (False)");
        }
    }

    /**
     * Order matters here. The logger must exist before any logging, and the player before the
     * content view, the proxy and initPipSettings's layout listener. The registry and controller
     * must exist before onStart and later callbacks use them.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Initialize Logger
        mLogger = new Logger("UnityPlayerActivity");

        // Log current status
        String message = "onCreate\n  hash : " + hashCode() + "\n  saved state : " + savedInstanceState;
        LogToFirebaseCrashlytics(message);
        mLogger.logDebug(message);
        // If this instance already holds a player, it is quit and dropped before a new one is
        // created, so the field holds one player at a time.
        if(mUnityPlayer != null)
        {
            LogToFirebaseCrashlytics("onCreate again : Player Quit");
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        // Create Main Window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The "unity" extra is null when the launch intent carries none; the hook's result,
        // possibly null, is written back before the player is constructed.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        //  Initialize LifecycleRegistry
        mLifecycleRegistry = new LifecycleRegistry(this);
        // The registry starts at CREATED. The lifecycle overrides below move it to STARTED, to
        // RESUMED, back to STARTED on pause, to CREATED on stop and to DESTROYED in onDestroy.
        mLifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        mUnityPlayerProxy = new UnityPlayerProxy(mUnityPlayer, mLogger);
        mUnityPlayerLifeController = new DefaultUnityPlayerController(this, mUnityPlayerProxy, mLogger);

        // Init pip
        initPipSettings();
    }


    //region Request PIP mode when the user leaves the app
    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user leaves by their own action, such as pressing Home. The same checks
        // as in onPictureInPictureRequested decide whether to enter PIP, but nothing is reported
        // back to the platform.
        super.onUserLeaveHint();

        LogToFirebaseCrashlytics("onUserLeaveHint");
        mLogger.logDebug(
                "onUserLeaveHint \n" +
                        "  isPipEnabled : " + mIsPipEnabled + "\n" +
                        "  isPipSupported : " + mIsPipSupported + "\n" +
                        "  isEnabledPipPermission : " + isEnabledPipPermission() + "\n" +
                        "  RequestStartedNewActivity : " + mRequestStartedNewActivity + "\n");

        // check conditions
        if(!isEnabledPipPermission())
        {
            return;
        }

        if(!mIsPipSupported)
        {
            return;
        }

        if(!mIsPipEnabled)
        {
            return;
        }

        if(mRequestStartedNewActivity)
        {
            // This activity started another activity, so don't enter PIP mode.
            return;
        }

        // Already in PIP, so no second request is made.
        if(isInPictureInPictureModeForCompatibility())
        {
            return;
        }

        try
        {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            
            boolean succeeded = enterPictureInPictureMode(builder.build());
            if (succeeded)
            {
                mLogger.logDebug("- Enter PictureInPicture Mode");
                mUnityPlayerLifeController.onEnteringPictureInPictureMode();
            }
            else
            {
                mLogger.logDebug("- Failed To Enter PictureInPicture Mode");
            }
        }
        catch (Exception e)
        {
            mLogger.logWarning("- Failed To Enter PictureInPicture Mode : " + e.getMessage());
        }
    }
    //endregion

    @Override
    public void onUnityPlayerUnloaded()
    {
        // When the player unloads, the task holding this activity is sent to the background (even
        // if this activity is not its root) rather than finishing the activity.
        mLogger.logDebug("onUnityPlayerUnloaded");
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted()
    {
        mLogger.logDebug("onUnityPlayerQuitted");
    }

    /**
     * The flag is set before delegating, so the PIP checks in onUserLeaveHint and
     * onPictureInPictureRequested see it while the other activity is in front. If the start
     * throws, the flag is cleared and the exception is rethrown.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options)
    {
        LogToFirebaseCrashlytics("startActivityForResult");
        mLogger.logDebug("startActivityForResult : \n RequestCode : " + requestCode + "\n Intent : " + intent + "\n Options : " + options);
        try
        {
            mRequestStartedNewActivity = true;
            super.startActivityForResult(intent, requestCode, options);
        }
        catch (Exception e)
        {
            mRequestStartedNewActivity = false;
            mLogger.logWarning(e.getMessage());

            throw e;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replace the activity's intent with the newly received one so that
        // the latest intent is available after launch.
        LogToFirebaseCrashlytics("onNewIntent");
        mLogger.logDebug("onNewIntent");
        setIntent(intent);
        mUnityPlayer.newIntent(intent);

        // Intents without extras are only handed to the player.
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }
        // The id is looked up under "google.message_id" first, then "message_id". For example,
        // extras holding message_id and from are forwarded, while extras holding only from are
        // not.
        String messageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
        String from = extras.getString(EXTRA_FROM);
        if (messageId == null) {
            messageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
        }
        // Only notification intents that carry a message id and a sender are forwarded to Firebase
        // Messaging as a RECEIVE action, so the message is still processed when the app is opened
        // from a tap.
        if (messageId != null && from != null)
        {
            // Forward the notification message to Firebase Messaging
            Intent newIntent = new Intent(this, MessageForwardingService.class);
            // The forwarded intent copies the original extras and data under the RECEIVE action
            // and is queued on MessageForwardingService.
            newIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            newIntent.putExtras(intent);
            newIntent.setData(intent.getData());
            MessageForwardingService.enqueueWork(this, newIntent);
        }

        setIntent(intent);
    }

    /**
     * Both compatibility helpers report false below API 24 (N), where the multi-window and PIP
     * queries do not exist.
     */
    public boolean isInMultiWindowModeForCompatibility()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return isInMultiWindowMode();
        else
            return false;
    }

    public boolean isInPictureInPictureModeForCompatibility()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return isInPictureInPictureMode();
        else
            return false;
    }

    /**
     * The registry is marked DESTROYED and the player destroyed before the base class finishes its
     * teardown.
     */
    @Override protected void onDestroy ()
    {
        LogToFirebaseCrashlytics("onDestroy");
        mLogger.logDebug("onDestroy");

        mLifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    /**
     * Each of the four lifecycle overrides runs the base callback first, then updates the
     * registry, then tells the controller; stop moves the registry back to CREATED.
     */
    @Override protected void onStop()
    {
        super.onStop();

        LogToFirebaseCrashlytics("onStop");
        mLogger.logDebug("onStop\n  Multi Window : " + isInMultiWindowModeForCompatibility() + "\n  Pip Window : " + isInPictureInPictureModeForCompatibility());

        mLifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        mUnityPlayerLifeController.onStop();
    }

    @Override protected void onStart()
    {
        super.onStart();

        LogToFirebaseCrashlytics("onStart");
        mLogger.logDebug("onStart\n  Multi Window : " + isInMultiWindowModeForCompatibility() + "\n  Pip Window : " + isInPictureInPictureModeForCompatibility());

        mLifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        mUnityPlayerLifeController.onStart();
    }

    /**
     * Pausing moves the registry down to STARTED, which is the state the lifecycle library uses
     * after ON_PAUSE.
     */
    @Override protected void onPause()
    {
        super.onPause();

        LogToFirebaseCrashlytics("onPause");
        mLogger.logDebug("onPause\n  Multi Window : " + isInMultiWindowModeForCompatibility() + "\n  Pip Window : " + isInPictureInPictureModeForCompatibility());

        mLifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        mUnityPlayerLifeController.onPause();
    }

    @Override protected void onResume()
    {
        super.onResume();

        LogToFirebaseCrashlytics("onResume");
        mLogger.logDebug("onResume\n  Multi Window : " + isInMultiWindowModeForCompatibility() + "\n  Pip Window : " + isInPictureInPictureModeForCompatibility());
        
        mLifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        // Returning to the front clears the child-activity flag, so leaving the app afterwards may
        // enter PIP again.
        mRequestStartedNewActivity = false;
        mUnityPlayerLifeController.onResume();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL is passed on as low memory; milder trim levels reach the
     * base class only.
     */
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        mLogger.logDebug(
                "onConfigurationChanged\n" +
                "  Orientation : " + newConfig.orientation + "\n" +
                "  Screen Height : " + newConfig.screenHeightDp + "\n" +
                "  Screen Width : " + newConfig.screenWidthDp + "\n" +
                "  Min Width : " + newConfig.smallestScreenWidthDp);

        // The player gets every configuration change here; the V2 controller also passes the
        // configuration on PIP mode changes.
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            LogToFirebaseCrashlytics("onWindowFocusChanged (True)");
            mLogger.logDebug("onWindowFocusChanged (True)\n  Multi Window : " + isInMultiWindowModeForCompatibility() + "\n  Pip Window : " + isInPictureInPictureModeForCompatibility());
        }
        else
        {
            LogToFirebaseCrashlytics("onWindowFocusChanged (False)");
            mLogger.logDebug("onWindowFocusChanged (False)\n  Multi Window : " + isInMultiWindowModeForCompatibility() + "\n  Pip Window : " + isInPictureInPictureModeForCompatibility());
        }

        // This override only logs; the controller decides whether the player gains or loses focus.
        mUnityPlayerLifeController.onWindowFocusChanged(hasFocus);
    }

    /**
     * ACTION_MULTIPLE key events skip normal dispatch and go straight to the player; other key
     * events reach the player through onKeyDown and onKeyUp below.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);

        return super.dispatchKeyEvent(event);
    }

    /**
     * The key, touch and generic motion handlers give every event to the player and return its
     * result, so the base Activity handlers for these events do not run.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.onTouchEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.onGenericMotionEvent(event);
    }

    /**
     * Returns null until onCreate creates the registry, so no controller built from it may be
     * created before then.
     */
    @Override
    public Lifecycle getLifecycle()
    {
        return mLifecycleRegistry;
    }

    private void LogToFirebaseCrashlytics(String message)
    {
    }
}
