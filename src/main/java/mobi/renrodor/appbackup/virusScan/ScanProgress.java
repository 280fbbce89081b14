/*
 * Mutable progress record that a scan task updates in place and posts after each step: stage,
 * total and completed counts, percent, the current package and result, the kept results and the
 * risk items. The same instance is reposted each time, so subscribers read its latest state.
 * getResults hands out a copy, while getRiskItems returns the live list.
 */
package mobi.renrodor.appbackup.virusScan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.renrodor.common.app.AppKey;

public class ScanProgress extends ScanEvent implements Cloneable {

    public enum ScanStage {
        BEGIN, RUNNING, ERROR, CANCEL,
        GEN_ONE, MOCK_SCAN, SCAN_ONE,
        GEN_COMPLETE, SCAN_COMPLETE
    }


    private List<AppScanResult> results;
    private List<RiskItem> riskItems;

    private ScanStage stage;


    private int total;
    private int completed;
    private int percent;
    private com.trustlook.sdk.data.PkgInfo sdkInfo;
    private AppScanResult currentResult;
    /**
     * Created on the first result that has a key. Results whose key can't be built bypass it and
     * are never deduplicated.
     */
    private Set<AppKey> seenApps = null;

    public ScanProgress() {
        super();
        stage = ScanStage.BEGIN;

        results = new ArrayList<>();
        riskItems = new ArrayList<>();

        completed = 0;
        percent = 0;
    }

    public void setStage(ScanStage stage) {
        this.stage = stage;
    }

    public int getCompleted() {
        return completed;
    }

    public int getPercent() {
        return percent;
    }

    public com.trustlook.sdk.data.PkgInfo getSdkInfo() {
        return sdkInfo;
    }

    public void setSdkReport(com.trustlook.sdk.cloudscan.ScanReport sdkReport) {

    }

    public AppScanResult getCurrentResult() {
        return currentResult;
    }

    public List<RiskItem> getRiskItems() {
        return riskItems;
    }

    public ScanStage getStage() {
        return stage;
    }

    public int getTotal() {
        return total;
    }

    /**
     * A copy, so later additions by the task don't appear in a list a subscriber already holds.
     */
    public List<AppScanResult> getResults() {
        return new ArrayList<>(results);
    }

    public void incrementCompleted() {
        completed++;
    }

    public void onProgressUpdate(int appCount) {

    }

    public void setSdkInfo(com.trustlook.sdk.data.PkgInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public void setCurrentResult(AppScanResult scanResult) {
        this.currentResult = scanResult;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void addCompleted(int c) {
        completed += c;
    }

    public void addRiskItem(RiskItem riskItem) {
        riskItems.add(riskItem);
    }

    /**
     * Newest first, and the first copy of each app wins: adding A, B, then A again leaves [B, A].
     */
    public void addResult(AppScanResult result) {
        AppKey key = null;
        // A failing AppKey.fromAppInfo is swallowed, and the result is then kept as keyless.
        try {
            key = AppKey.fromAppInfo(result.getAppInfo());
        }
        catch(Exception e) {}
        if(key == null) {
            results.add(0, result);
        }
        else {
            if(seenApps == null) {
                seenApps = new HashSet<AppKey>();
            }
            if(!seenApps.contains(key)) {
                results.add(0, result);
                seenApps.add(key);
            }
        }
    }
}
