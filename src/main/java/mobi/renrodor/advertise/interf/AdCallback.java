/*
 * Reports the result of an ad load: an error message, or the built view with its data.
 */
package mobi.renrodor.advertise.interf;

import android.view.View;

import mobi.renrodor.advertise.common.data.AdData;

public interface AdCallback {
    public void onLoadAdError(String type, String msg);
    public void onLoadAdSuccess(String type, View adView, AdData adData);
}
