/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here:
 * initialization reports success to its listener on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Imitates Audience Network start-up: initialize ignores the context and posts success, with an
 * empty message, to the set listener on the main thread, while the real SDK can report failure.
 */
public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            InitListener target = listener;
            if (target != null)
                new Handler(Looper.getMainLooper()).post(() -> target.onInitialized(new InitResult(true, "")));
        }
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
