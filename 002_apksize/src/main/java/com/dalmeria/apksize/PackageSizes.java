package com.dalmeria.apksize;

/**
 * Fixed size values of the package, returned as strings.
 */
public class PackageSizes {

    /**
     * Both sizes are fixed decimal strings; callers must parse them.
     */
    public static final String getITotalSize() {
        return "705409864";
    }

    public static final String getIApkSize() {
        return "43667711";
    }

}
