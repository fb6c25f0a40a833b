/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: a load request.
 */
package com.yandex.mobile.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
