/*
 * Static helpers for a transfer feature: byte counts become size strings with two decimals, ids
 * come from MD5-hashing a message with device model, time and a random number, and Wi-Fi status is
 * read from the system connectivity service. The methods share no state and need no call order.
 */
package mobi.elrora.wifitransfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.math.BigDecimal;

import mobi.renrodor.advertise.util.AdUtils;

public class TransferUtils {

    /**
     * Formats a byte count as a human readable size in GB, MB or KB.
     */
    public static String formatFileSize(long length) {
        String size = "";
        // Units switch at 800 of the lower unit, so 943718400 bytes gives "0.88GB" and 512000
        // bytes gives "500.00KB"; negative lengths fall into the KB branch.
        if (length >= 1024 * 1024 * 800) {// 800MB
            size = formatDecimal((double) length / (1024 * 1024 * 1024), 2) + "GB";
        } else if (length >= 1024 * 800 && length < 1024 * 1024 * 800) {// 800KB
            size = formatDecimal((double) length / (1024 * 1024), 2) + "MB";
        } else if (length < 1024 * 800) {// 800KB
            size = formatDecimal((double) length / 1024, 2) + "KB";
        }
        return size;
    }

    public static String formatDecimal(double value, int scale) {
        // The BigDecimal keeps the exact binary value of the double, so HALF_DOWN seldom meets a
        // true tie.
        BigDecimal decimal = new BigDecimal(value);
        return decimal.setScale(scale, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    public static String getDeviceModel() {
        return Build.MODEL.trim();
    }

    /**
     * Builds an id by hashing the message, device model, current time and a random number.
     */
    public static String createUniqueId(String msg) {
        // The time and a random value from 0 to 99999 make repeated calls with the same message
        // give different ids in most cases.
        msg += getDeviceModel() + System.currentTimeMillis();
        msg += (int) (Math.random() * 100000);
        return AdUtils.md5Hex(msg);
    }

    /**
     * Returns true if WIFI is connected.
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            if (networks != null) {
                for (int i = 0; i < networks.length; i++) {
                    // Returns false when the service or list is null.
                    if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (networks[i].getTypeName().equals("WIFI")) {
                            isConnected = true;
                            break;
                        }
                    }
                }
            }
        }
        return isConnected;
    }
}
