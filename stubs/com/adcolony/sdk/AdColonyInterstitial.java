/*
 * Stand-in for the AdColony SDK, an ad service that is not rebuilt here: a filled interstitial that
 * shows once, reporting opened, then a second later the reward of its zone and closed.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {

    private final String zoneId;
    private AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean show() {
        AdColonyInterstitialListener listener = this.listener;
        if (shown || listener == null) return false;
        shown = true;
        AdColony.mainHandler.post(() -> listener.onOpened(this));
        AdColony.mainHandler.postDelayed(() -> {
            AdColonyZone zone = AdColony.getZone(zoneId);
            AdColonyRewardListener rewardListener = AdColony.rewardListener;
            if (zone != null && zone.isRewarded() && rewardListener != null)
                rewardListener.onReward(new AdColonyReward(zoneId, true));
            listener.onClosed(this);
        }, 1000);
        return true;
    }

    public boolean destroy() {
        listener = null;
        return true;
    }
}
