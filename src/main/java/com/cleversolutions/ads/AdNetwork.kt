package com.cleversolutions.ads

import com.cleversolutions.ads.mediation.AdProvider

/**
 * Supported mediation networks with the adapter class of each one.
 */
enum class AdNetwork(
    private val providerClass: String,
    /** The most mature content the network may show. */
    val contentRating: ContentRating
) {
    AdMob("com.cleversolutions.internal.adapters.AdmobProvider", ContentRating.PG),
    AdManager("com.cleversolutions.internal.adapters.GoogleAdProvider", ContentRating.PG),
    AppLovin("com.cleversolutions.internal.adapters.AppLovinProvider", ContentRating.MA),
    Chartboost("com.cleversolutions.internal.adapters.ChartboostProvider", ContentRating.MA),
    Facebook("com.cleversolutions.internal.adapters.FacebookProvider", ContentRating.MA),
    InMobi("com.cleversolutions.internal.adapters.InMobiProvider", ContentRating.MA),
    IronSource("com.cleversolutions.internal.adapters.IronSourceProvider", ContentRating.MA),
    Kidoz("com.cleversolutions.internal.adapters.KidozProvider", ContentRating.G),
    StartApp("com.cleversolutions.internal.adapters.StartAppProvider", ContentRating.MA),
    SuperAwesome("com.cleversolutions.internal.adapters.SuperAwesomeProvider", ContentRating.G),
    Unity("com.cleversolutions.internal.adapters.UnityAdsProvider", ContentRating.MA),
    Vungle("com.cleversolutions.internal.adapters.VungleProvider", ContentRating.MA),
    Yandex("com.cleversolutions.internal.adapters.YandexProvider", ContentRating.MA),
    AdColony("com.cleversolutions.internal.adapters.AdColonyProvider", ContentRating.MA),
    PSVTarget("com.cleversolutions.ads.android.mediation.TargetAdProvider", ContentRating.None);

    /**
     * Creates the network's provider by class name. Throws ClassNotFoundException or
     * NoClassDefFoundError when the adapter or its SDK is not in the app.
     */
    fun createProvider(): AdProvider? =
        Class.forName(providerClass).getDeclaredConstructor().newInstance() as? AdProvider
}
