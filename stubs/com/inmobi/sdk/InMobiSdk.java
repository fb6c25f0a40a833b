/*
 * Stand-in for the InMobi SDK, an ad service that is not rebuilt here: keeps the account ID, consent
 * and user settings it is given, and reports initialization on the main thread.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Imitates InMobi setup: the setters only store their values, getVersion returns fixed text rather
 * than a version, and init posts a null error, meaning success, to the main thread without
 * validating anything.
 */
public final class InMobiSdk {

    public enum LogLevel { NONE, DEBUG }

    public enum AgeGroup { BELOW_18 }

    public enum Education { HIGH_SCHOOL_OR_LESS }

    private static String accountId;
    private static JSONObject consent;
    private static LogLevel logLevel = LogLevel.NONE;
    private static boolean applicationMuted;
    private static int age;
    private static AgeGroup ageGroup;
    private static Education education;

    private InMobiSdk() {
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        InMobiSdk.accountId = accountId;
        InMobiSdk.consent = consent;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }

    public static void updateGDPRConsent(JSONObject consent) {
        InMobiSdk.consent = consent;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setApplicationMuted(boolean muted) {
        applicationMuted = muted;
    }

    public static void setAge(int value) {
        age = value;
    }

    public static void setAgeGroup(AgeGroup group) {
        ageGroup = group;
    }

    public static void setEducation(Education value) {
        education = value;
    }
}
