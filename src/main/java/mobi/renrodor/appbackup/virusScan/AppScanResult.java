/*
 * Pairs one cloud scan SDK result with the local AppInfo of the scanned package, so a list row can
 * show the app's label and icon beside the verdict.
 */
package mobi.renrodor.appbackup.virusScan;

import mobi.renrodor.common.app.AppInfo;

public class AppScanResult extends ScanResultBase {
    private com.trustlook.sdk.data.ScanResult sdkResult;
    private AppInfo appInfo;

    public AppScanResult(com.trustlook.sdk.data.ScanResult sdkResult, AppInfo appInfo) {
        this.sdkResult = sdkResult;
        this.appInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public com.trustlook.sdk.data.ScanResult getSdkResult() {
        return sdkResult;
    }


}
