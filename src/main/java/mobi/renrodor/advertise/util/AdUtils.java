/*
 * Static helpers: reading an asset file as text, storing a next-day promotion time in
 * AdsPreference, formatting today's date for a UTC offset, hashing that date behind a fixed prefix
 * into an MD5 hex token, and reading a stream into a string. getSourceToken builds on formatDateAt
 * and md5Hex, so its value changes once per calendar day in UTC+8.
 */
package mobi.renrodor.advertise.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import mobi.renrodor.advertise.common.ads.AdsPreference;

public class AdUtils {

    /**
     * 读取assets下文本内容
     */
    public static String readAssetText(Context cxt, String filepath) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedInputStream bufferedInputStream = null;
        AdLog.log("","~~~~~~~~~~~getConfigJSON ");
        try {
            bufferedInputStream = new BufferedInputStream(cxt.getAssets().open(filepath));
            byte[] bytes = new byte[4096];
            int read = 0;
            // Stops when read returns 0 or less; an error is logged and whatever was read so far
            // is returned, so a file that cannot be opened gives an empty string.
            while ((read = bufferedInputStream.read(bytes)) > 0) {
                bos.write(bytes, 0, read);
            }
        } catch (Exception e) {
            Log.e("","~~~~~~~~~~~getConfigJSON.IOException :" + e.getMessage());
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        AdLog.log("","~~~~~~~~~~~getConfigJSON :" + bos.toString());
        // Bytes are decoded with the platform default charset.
        return bos.toString();
    }

    public static void savePromotionTimestamp(Context cxt) {
        //明天的同一时刻
        Calendar calendar = Calendar.getInstance();
        // Adds one calendar day in local time, e.g. 10:00 today becomes 10:00 tomorrow.
        calendar.add(Calendar.DATE, 1);
        AdsPreference.getInstance(cxt).setPromotionTimestamp(calendar.getTimeInMillis());
    }

    /**
     * offsetHours is a UTC offset in hours. Values outside -12..13 become 0. Example: 8 gives
     * 28,800,000 ms, and 5.5 gives 19,800,000 ms.
     */
    public static String formatDateAt(float offsetHours){
        if(offsetHours > 13 || offsetHours < -12){
            offsetHours = 0;
        }

        // Hours become milliseconds before the cast; 13 gives 46,800,000, well inside int range.
        int offsetMillis = (int)(offsetHours * 60 * 60 * 1000);
        // If no zone id has exactly this offset, the device default zone is used; otherwise a
        // fixed-offset zone named after the first matching id, with no daylight saving.
        String[] timeZoneIds =  TimeZone.getAvailableIDs(offsetMillis);
        TimeZone timeZone;
        if (timeZoneIds.length == 0) {
            // 在缺省的地区上创建
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = new SimpleTimeZone(offsetMillis, timeZoneIds[0]);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(timeZone);
        // Example: at 20:00 UTC with offset 8 the date is already the next day.
        return sdf.format(new Date());
    }
    /**
     * 获取tokenId
     */
    public static String getSourceToken() {
        String clientSource = "CLIENT_SOURCE_PLACEHOLDER";
        AdLog.log("","~~~~~~~~~~~~~source:" + formatDateAt(8));
        String source = clientSource + formatDateAt(8);
        return md5Hex(source);
    }

    public static String md5Hex(String message) {
        byte[] hash = null;
        try {
            // Returns null instead of a hash when MD5 or UTF-8 is unavailable.
            hash = MessageDigest.getInstance("MD5").digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // Each byte becomes two lowercase hex digits, padded with 0 below 0x10 (0x0a gives "0a"),
        // so a 16-byte MD5 gives 32 characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Reads to end of stream, closes is and decodes with the default charset; returns null on any
     * exception, after closing is.
     */
    public static String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = is.read(data)) != -1) {
                bo.write(data, 0, len);
            }
            bo.close();
            is.close();
            return new String(bo.toByteArray());
        } catch (Exception e) {
            Log.e("", e.toString());
            try { is.close(); } catch (Exception ignored) { }
            return null;
        }
    }
}
