/*
 * Wraps android.util.Log with one fixed tag. It drops every message at all five levels until
 * output is turned on with setEnalbed(true), because mEnabled starts false.
 */
package com.zenbevo.xinstar;

import android.util.Log;

public class Logger
{
    private final String mTag;
    /**
     * Starts false, so a new logger is silent; the activity toggles it through setDebugLogEnabled.
     */
    private boolean mEnabled = false;

    public Logger(String tag)
    {
        mTag = tag;
    }

    public boolean getEnabled()
    {
        return mEnabled;
    }

    public void setEnalbed(boolean enabled)
    {
        mEnabled = enabled;
    }

    public void logVerbose(String message)
    {
        if(mEnabled)
        {
            Log.v(mTag, message);
        }
    }

    public void logDebug(String message)
    {
        if(mEnabled)
        {
            Log.d(mTag, message);
        }
    }

    public void logInfo(String message)
    {
        if(mEnabled)
        {
            Log.i(mTag, message);
        }
    }

    public void logWarning(String message)
    {
        if(mEnabled)
        {
            Log.w(mTag, message);
        }
    }

    public void logError(String message)
    {
        if(mEnabled)
        {
            Log.e(mTag, message);
        }
    }
}
