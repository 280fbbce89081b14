/*
 * Scans every installed package with the SDK scanner and posts the shared ScanProgress after each
 * step. Phase one builds one SDK package record per installed package and posts GEN_ONE for each.
 * Phase two submits them all in one scan call, walks the report posting SCAN_ONE for each result
 * with a short pause, then adds device setting risks and posts SCAN_COMPLETE. Total is twice the
 * package count plus a random offset that is credited to completed all at once at GEN_COMPLETE.
 * Cancellation is checked after each step of either phase, and any exception ends with ERROR.
 */
package mobi.renrodor.appbackup.virusScan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mobi.renrodor.appbackup.IconCache;
import mobi.renrodor.common.app.ApkUtils;
import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;

public class ScanTask extends ScanTaskBase {

    public static final String TAG = ScanTask.class.getSimpleName();

    private Context context;
    private ScanProgress progress;
    private List<com.trustlook.sdk.data.PkgInfo> sdkInfos;
    private com.trustlook.sdk.data.PkgInfo currentSdkInfo;
    private com.trustlook.sdk.cloudscan.ScanReport sdkReport = null;
    private com.trustlook.sdk.cloudscan.CloudScanClient sdkScanner = null;
    private AppScanResult currentResult;

    /**
     * Written from another thread through setCancelled and polled by run, so volatile makes the
     * change visible to the loop.
     */
    private volatile boolean cancelled;
    /**
     * Chosen inside run when the total is set, then credited to completed in one step at
     * GEN_COMPLETE.
     */
    private int randomOffset;

    public ScanTask(Context context, ScanProgress progress, com.trustlook.sdk.cloudscan.CloudScanClient sdkScanner) {
        this.context = context;
        this.progress = progress;
        sdkInfos = new ArrayList<com.trustlook.sdk.data.PkgInfo>();
        this.sdkScanner = sdkScanner;
        cancelled = false;
        sdkReport = null;
        randomOffset = 0;
    }

    /**
     * ADB_ENABLED reads as 0 when absent; the risk item is built only when it equals 1, otherwise
     * null is returned.
     */
    private RiskItem buildUsbDebugRisk() {
        if(Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
            return new RiskItem(context.getString(R.string.usb_debug_title), context
                    .getString(R.string.usb_debug_detail), R.drawable.sys_risk);
        }
        return null;
    }

    /**
     * Double division keeps the fraction before scaling: completed 120 of total 250 gives 48.
     */
    private void updatePercent() {
        double total = progress.getTotal();
        double completed = progress.getCompleted();
        int percent = (int) ((completed/total)*100);
        progress.setPercent(percent);
    }

    private void addSettingsRisks() {
        RiskItem devRisk = buildDevOptionsRisk();
        if(devRisk != null)
            progress.addRiskItem(devRisk);

        RiskItem usbRisk = buildUsbDebugRisk();
        if(usbRisk != null)
            progress.addRiskItem(usbRisk);
    }

    private RiskItem buildDevOptionsRisk() {
        if(Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
            return new RiskItem(context.getString(R.string.dev_on_title), context
                    .getString(R.string.dev_on_detail), R.drawable.sys_risk);
        }
        return null;
    }

    private void notifyBegin() {
        progress.setStage(ScanProgress.ScanStage.BEGIN);
        postEvent(progress);
    }

    private void notifyCancel() {
        sdkInfos.clear();
        progress.setStage(ScanProgress.ScanStage.CANCEL);
        postEvent(progress);
    }

    private void notifyError() {
        progress.setStage(ScanProgress.ScanStage.ERROR);
        postEvent(progress);
    }

    /**
     * Example: 100 packages and an offset of 40 give a total of 240; after building, completed is
     * 100 + 40 = 140 (58%), and 100 scan results bring it to 240 (100%).
     */
    private void notifyGenComplete()
    {
        progress.addCompleted(randomOffset);
        updatePercent();
        progress.setStage(ScanProgress.ScanStage.GEN_COMPLETE);
        postEvent(progress);
    }

    private void notifyGenOne()
    {
        progress.setSdkInfo(currentSdkInfo);
        progress.incrementCompleted();
        updatePercent();
        progress.setStage(ScanProgress.ScanStage.GEN_ONE);
        postEvent(progress);
    }

    private void notifyScanComplete()
    {
        progress.setSdkReport(sdkReport);
        progress.setStage(ScanProgress.ScanStage.SCAN_COMPLETE);
        postEvent(progress);
    }

    private void notifyScanOne() {
        progress.setSdkReport(sdkReport);
        progress.setCurrentResult(currentResult);
        progress.incrementCompleted();
        updatePercent();
        progress.setStage(ScanProgress.ScanStage.SCAN_ONE);
        postEvent(progress);
    }

    /**
     * Checks whether or not the scan has been cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        try {
            notifyBegin();
            List<PackageInfo> packageInfoList = ApkUtils.getInstalledPackagesRetry(context);
            int appCount = packageInfoList.size();
            progress.onProgressUpdate(appCount);
            // The offset is assigned to the field inside this expression, before setTotal reads
            // the sum.
            progress.setTotal((appCount * 2) + (randomOffset = computeRandomOffset(appCount * 2)));
            sdkInfos.clear();
            com.trustlook.sdk.data.PkgInfo sdkInfo;
            for(PackageInfo pi : packageInfoList)
            {
                if(pi == null || pi.applicationInfo == null) continue;
                sdkInfo = sdkScanner.buildPkgInfo(pi.packageName, pi.applicationInfo.publicSourceDir);
                sdkInfos.add(sdkInfo);
                currentSdkInfo = sdkInfo;
                notifyGenOne();
                // Checked after notifying, so the package just built is still reported before
                // CANCEL.
                if(isCancelled()) {
                    notifyCancel();
                    return;
                }
            }
            notifyGenComplete();

            // One blocking call submits every built record at once.
            sdkReport = sdkScanner.scan(sdkInfos);
            if(sdkReport.getResults() == null || sdkReport.getResults().size() < 0) {
                notifyError();
                return;
            }
            AppInfo appInfo;
            for(com.trustlook.sdk.data.ScanResult result: sdkReport.getResults())
            {
                appInfo = ApkUtils.getInstalledAppInfo(context, result.getPackageName(),
                        IconCache.getDefaultIcon(context));
                currentResult = new AppScanResult(result, appInfo);
                // Only results whose score is 7 or more are kept in the list, but every result still
                // counts toward progress.
                if(result.getScore() >= 7) {
                    progress.addResult(currentResult);
                }
                notifyScanOne();
                if(isCancelled()) {
                    notifyCancel();
                    return;
                }
                try {
                    // A fixed 25 ms pause between results paces the SCAN_ONE events; an interrupt
                    // is ignored and the loop goes on.
                    Thread.sleep(getStepDelay());
                }
                catch (InterruptedException e) {

                }
            }
            // Setting risks are added only after a full scan, so cancelled or failed runs report
            // none.
            addSettingsRisks();
            notifyScanComplete();
        }
        catch(Exception e) {
            // Any exception, from listing packages through scanning, ends the run with ERROR.
            notifyError();
        }
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * The argument is already twice the package count. For 1 to 49 it returns 25 to 70 inclusive;
     * otherwise it draws from 0 up to half the argument minus one, for example 0 to 99 for 200.
     * With no packages nextInt(0) throws, which run turns into ERROR.
     */
    private int computeRandomOffset(int packageCount) {
        long seed = System.nanoTime() % 100000L;
        Random rng = new Random(seed);
        int rand;
        if(packageCount < 50 && packageCount > 0) {
            rand = rng.nextInt(46) + 25;
        }
        else {
            rand =  rng.nextInt(packageCount/2);
        }
        return rand;
    }

    private long getStepDelay() {
        return 25;
    }
}
