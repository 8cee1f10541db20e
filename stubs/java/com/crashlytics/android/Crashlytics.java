// Stand-in for Crashlytics crash reporting: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
