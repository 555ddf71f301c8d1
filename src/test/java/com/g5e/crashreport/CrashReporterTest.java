/*
 * Checks that CrashReporter hands logs, custom keys and the user ID to Crashlytics only between
 * init and close, and reads what arrived from the public fields of FirebaseCrashlytics.
 */
package com.g5e.crashreport;

import static org.junit.Assert.assertEquals;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

import org.junit.Test;

public class CrashReporterTest
{
    @Test
    public void onlyCallsBetweenInitAndCloseReachCrashlytics()
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        CrashReporter.crashReportLog("before init");
        CrashReporter.init();
        CrashReporter.crashReportLog("line");
        CrashReporter.crashReportSetKeyValue("level", "3");
        CrashReporter.crashReportSetUserID("player");
        CrashReporter.close();
        CrashReporter.crashReportLog("after close");
        CrashReporter.crashReportSetUserID("other");

        // Neither "before init" nor "after close" arrived, and 'other' did not replace 'player'.
        assertEquals(Arrays.asList("line"), crashlytics.logs);
        assertEquals("{level=3}", crashlytics.keys.toString());
        assertEquals("player", crashlytics.userId);
    }
}
