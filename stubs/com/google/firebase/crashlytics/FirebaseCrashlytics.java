// Stand-in for Firebase Crashlytics, which no registry here serves: it keeps what it is given for
// the next crash report and prints each item on standard output, so that a run shows what arrived.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;

public class FirebaseCrashlytics
{
    static final FirebaseCrashlytics s_Instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return s_Instance; }

    // What the next report carries.
    public final ArrayList<String> logs = new ArrayList<String>();
    public final HashMap<String, String> keys = new HashMap<String, String>();
    public String userId;

    /**
     * This keeps every message, while Crashlytics keeps only the most recent 64 KB of log for a
     * report.
     */
    public void log(String message)
    {
        logs.add(message);
        System.out.println("[Crashlytics] log: " + message);
    }

    public void setCustomKey(String key, String value)
    {
        keys.put(key, value);
        System.out.println("[Crashlytics] key: " + key + " = " + value);
    }

    public void setUserId(String id)
    {
        userId = id;
        System.out.println("[Crashlytics] user ID: " + id);
    }
}
