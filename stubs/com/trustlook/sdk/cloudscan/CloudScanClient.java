package com.trustlook.sdk.cloudscan;

import android.content.Context;

import com.trustlook.sdk.data.PkgInfo;
import com.trustlook.sdk.data.ScanResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud-scan SDK's client. Instead of asking a server it looks each APK's MD5 up in a
 * local threat list, a text file whose path is the setting THREAT_LIST_KEY in the PREFS preferences.
 * One line per known-bad APK, fields split by tabs: MD5, score, category, virus name, detail lines.
 * Without the setting nothing is known bad.
 */
public class CloudScanClient {
    public static final String PREFS = "cloud_scan";
    public static final String THREAT_LIST_KEY = "threat_list_path";

    private final Context context;

    public CloudScanClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The record for one package; its MD5 is null when the APK can't be read.
     */
    public PkgInfo buildPkgInfo(String packageName, String apkPath) {
        String md5 = null;
        try (InputStream in = new FileInputStream(apkPath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            md5 = String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception ignored) {
        }
        return new PkgInfo(packageName, md5);
    }

    /**
     * A result for every package, clean ones with score 0. Fails when the threat list set can't be read.
     */
    public ScanReport scan(List<PkgInfo> infos) throws IOException {
        Map<String, String[]> threats = loadThreats();
        List<ScanResult> results = new ArrayList<>();
        for (PkgInfo info : infos) {
            String[] t = info.getMd5() == null ? null : threats.get(info.getMd5());
            if (t == null) {
                results.add(new ScanResult(info.getPackageName(), 0, null, null, new String[0]));
            } else {
                results.add(new ScanResult(info.getPackageName(), Integer.parseInt(t[1].trim()), t[2], t[3],
                        Arrays.copyOfRange(t, 4, t.length)));
            }
        }
        return new ScanReport(results);
    }

    private Map<String, String[]> loadThreats() throws IOException {
        Map<String, String[]> threats = new HashMap<>();
        String path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(THREAT_LIST_KEY, null);
        if (path == null) {
            return threats;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields.length >= 4) {
                    threats.put(fields[0].trim().toLowerCase(), fields);
                }
            }
        }
        return threats;
    }
}
