package com.cleversolutions.ads;

import com.cleversolutions.basement.ApplicationPauseListener;
import com.cleversolutions.basement.Event;

import java.util.List;

/**
 * The manager of the mediation that an app gets from CAS.initialize.
 * A Java interface, so that both the getter and the property forms of its members compile.
 */
public interface MediationManager extends ApplicationPauseListener {

    String getManagerID();

    AdsSettings getSettings();

    boolean isDemoAdMode();

    /** Flags of the enabled ad types, see {@link AdType#toFlag()}. */
    int getEnabledAdTypes();

    void setEnabledAdTypes(int flags);

    @Deprecated
    int getEnabledAds();

    @Deprecated
    void setEnabledAds(int flags);

    void enableAdTypes(int types);

    void disableAdTypes(int types);

    void setEnabled(AdType type, boolean enabled);

    boolean isEnabled(AdType type);

    AdSize getBannerSize();

    void setBannerSize(AdSize size);

    boolean isAdReady(AdType type);

    boolean isFullscreenAdVisible();

    /** True when the callback is the one that receives the current ad of the type. */
    boolean isValidCallback(AdType type, AdCallback callback);

    void show(AdType type);

    void show(AdType type, AdCallback callback);

    @Deprecated
    void show(AdType type, AdCallback callback, AdNetwork network);

    void hideBanner();

    /** With manual control the app calls onPause and onResume itself. */
    void setManualPauseControl(boolean isManual);

    /** Identifier of the agent that showed the last ad of the type. */
    String getLastActiveMediation(AdType type);

    List<MediationInfo> getMediationOrder(AdType type);

    List<AdStatusHandler> getMediationStatus(AdType type);

    @Deprecated
    Event<AdEnabledListener> getOnAdEnabledEvent();

    Event<AdLoadCallback> getOnAdLoadEvent();

    Event<AdStatusListener> getOnStatusChanged();
}
