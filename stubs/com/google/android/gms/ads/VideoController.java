package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoController: the test ads carry no video, so no video events come.
 */
public class VideoController {

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public boolean hasVideoContent() {
        return false;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
