package com.trustlook.sdk.data;

/**
 * Stand-in for the cloud-scan SDK's per-app result: package, risk score (0 for a clean app), category,
 * virus name and detail lines.
 */
public class ScanResult {
    private final String packageName;
    private final int score;
    private final String category;
    private final String virusName;
    private final String[] details;

    public ScanResult(String packageName, int score, String category, String virusName, String[] details) {
        this.packageName = packageName;
        this.score = score;
        this.category = category;
        this.virusName = virusName;
        this.details = details;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getScore() {
        return score;
    }

    public String getCategory() {
        return category;
    }

    public String getVirusName() {
        return virusName;
    }

    public String[] getDetails() {
        return details;
    }
}
