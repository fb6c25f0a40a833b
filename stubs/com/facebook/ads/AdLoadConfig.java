/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: the
 * listener that a load reports to, built by each ad's buildLoadAdConfig().
 */
package com.facebook.ads;

public final class AdLoadConfig<L extends AdListener> {

    final L listener;

    private AdLoadConfig(L listener) {
        this.listener = listener;
    }

    public static final class Builder<L extends AdListener> {
        private L listener;

        Builder() {
        }

        public Builder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public AdLoadConfig<L> build() {
            return new AdLoadConfig<>(listener);
        }
    }
}
