/*
 * Stand-in for the Crashlytics kit of the Fabric crash-reporting service, which no registry here
 * serves. It reports nothing.
 */
package com.crashlytics.android;

/**
 * This stub has no members, unlike the real kit, which has static logging methods.
 */
public class Crashlytics {
}
