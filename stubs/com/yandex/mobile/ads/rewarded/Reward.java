/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: the reward given
 * for a watched ad.
 */
package com.yandex.mobile.ads.rewarded;

public final class Reward {

    private final int amount;
    private final String type;

    Reward(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }
}
