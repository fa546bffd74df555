/*
 * Holds one in-house ad entry as JzuluAds reads it from the remote model: links for banner,
 * interstitial and video, an icon path, optional country, city and package-regex filters, and
 * per-language title and description. The interstitial and video getters fall back to the banner
 * link.
 */
package com.meltetro.commons.adds;

import com.meltetro.commons.polls.Translatable;

public class JzuluAdsAppInfo {
    private String url;
    private String interstitialUrl;
    private String videoUrl;

    private String icon;
    private String country;
    private String city;
    private String appsRegex;
    private Translatable titles;
    private Translatable descriptions;

    public String getAppsRegex() {
        return appsRegex;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription(String lang) {
        // descriptions must be set, since getText is called on it directly.
        return descriptions.getText(lang);
    }

    public Translatable getDescriptions() {
        return descriptions;
    }

    public String getIcon() {
        return icon;
    }

    public String getInterstitialUrl() {
        // With no interstitial url, the banner url is used.
        if(interstitialUrl==null){
            return getUrl();
        }else {
            return interstitialUrl;
        }
    }

    public String getTitle(String lang) {

        return titles.getText(lang);
    }

    public Translatable getTitles() {
        return titles;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoUrl() {
        // Falls back through getInterstitialUrl, so with neither video nor interstitial url set
        // the banner url is used.
        if(videoUrl==null){
            return getInterstitialUrl();
        }else {
            return videoUrl;
        }
    }

    public void setAppsRegex(String appsRegex) {
        this.appsRegex = appsRegex;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDescriptions(Translatable descriptions) {
        this.descriptions = descriptions;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setInterstitialUrl(String interstitialUrl) {
        this.interstitialUrl = interstitialUrl;
    }

    public void setTitles(Translatable titles) {
        this.titles = titles;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
