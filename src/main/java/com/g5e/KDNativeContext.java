/*
 * Holds the Activity the engine runs in and hands it to a store through getActivity.
 */
package com.g5e;

import android.app.Activity;

/**
 * The engine's Android side, as a store sees it.
 */
public class KDNativeContext
{
    public KDNativeContext(Activity activity)
    {
        m_Activity = activity;
    }

    public Activity getActivity()
    {
        return m_Activity;
    }

    final Activity m_Activity;
}
