// Stand-in for the Google Play licence server: it always answers "not licensed".
package com.google.android.vending.expansion.downloader.impl;

class LicenseServer {
    static boolean isLicensed(String packageName) {
        return false;
    }
}
