/*
 * Stand-in for the crash reporting kit (no registry serves it). It reports nothing anywhere.
 */
package com.crashlytics.android;

public class Crashlytics {
}
