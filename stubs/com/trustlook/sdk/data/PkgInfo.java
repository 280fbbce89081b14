package com.trustlook.sdk.data;

/**
 * Stand-in for the cloud-scan SDK's package-info record: one installed package and the MD5 of its APK
 * file (null when the file can't be read).
 */
public class PkgInfo {
    private final String packageName;
    private final String md5;

    public PkgInfo(String packageName, String md5) {
        this.packageName = packageName;
        this.md5 = md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMd5() {
        return md5;
    }
}
