package com.trustlook.sdk.cloudscan;

import com.trustlook.sdk.data.ScanResult;

import java.util.List;

/**
 * Stand-in for the cloud-scan SDK's report: the results of one scan, one per package.
 */
public class ScanReport {
    private final List<ScanResult> results;

    public ScanReport(List<ScanResult> results) {
        this.results = results;
    }

    public List<ScanResult> getResults() {
        return results;
    }
}
