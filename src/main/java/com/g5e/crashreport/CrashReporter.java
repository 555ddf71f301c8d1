/*
 * Forwards log lines, custom keys and a user ID to Firebase Crashlytics through static calls; init
 * must run first, and after close every call is silently dropped.
 */
package com.g5e.crashreport;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {


    public static void close() {
        m_Crashlytics = null;
    }

    public static void crashReportLog(String message) {
        if (m_Crashlytics != null)
            m_Crashlytics.log(message);
    }

    public static void crashReportSetKeyValue(String key, String value) {
        if (m_Crashlytics != null)
            m_Crashlytics.setCustomKey(key, value);
    }

    public static void crashReportSetUserID(String userinfo) {
        if (m_Crashlytics != null)
            m_Crashlytics.setUserId(userinfo);
    }

    public static void init()
    {
        m_Crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * Shared by every method; null before init and after close, which each forwarding call checks
     * before use.
     */
    static FirebaseCrashlytics m_Crashlytics;

}
