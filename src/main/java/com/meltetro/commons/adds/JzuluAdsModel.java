/*
 * Top-level remote config for JzuluAds: the app list it rotates through and the interstitial and
 * video frequency caps, kept as strings in minutes.
 */
package com.meltetro.commons.adds;

import java.util.ArrayList;
import java.util.List;

public class JzuluAdsModel {
    /**
     * Returned for a missing frequency; JzuluAds parses it as a 5-minute cap.
     */
    private static final String DEFAULT_FREQUENCY = "5";
    private String interstitialAdsFrequencyMinutes;
    private String videoAdsFrequencyMinutes;
    private List<JzuluAdsAppInfo> apps;

    {
        // Starts as an empty list, so a config without apps gives an empty list rather than null,
        // unless setApps passes null.
        apps = new ArrayList<>();
    }

    public List<JzuluAdsAppInfo> getApps() {
        return apps;
    }

    public String getInterstitialAdsFrequencyMinutes() {
        if(interstitialAdsFrequencyMinutes==null){
            return DEFAULT_FREQUENCY;
        }
        return interstitialAdsFrequencyMinutes;
    }

    public String getVideoAdsFrequencyMinutes() {
        if(videoAdsFrequencyMinutes==null){
            return DEFAULT_FREQUENCY;
        }
        return videoAdsFrequencyMinutes;
    }

    public void setApps(List<JzuluAdsAppInfo> apps) {
        this.apps = apps;
    }

    public void setInterstitialAdsFrequencyMinutes(String interstitialAdsFrequencyMinutes) {
        this.interstitialAdsFrequencyMinutes = interstitialAdsFrequencyMinutes;
    }

    public void setVideoAdsFrequencyMinutes(String videoAdsFrequencyMinutes) {
        this.videoAdsFrequencyMinutes = videoAdsFrequencyMinutes;
    }
}
