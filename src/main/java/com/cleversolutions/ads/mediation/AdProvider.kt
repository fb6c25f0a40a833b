/*
 * Contract for a mediation network adapter. `getVersionAndVerify` returns a version string and may
 * throw reflection exceptions. `prepareSettings` and `initMain` receive the shared
 * `NetworkWrapper`. The three init methods build one agent per ad format from a `MediationInfo`,
 * with banners returning `AdBannerAgent`.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.targetad.TargetAdException

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException

interface AdProvider {

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun getVersionAndVerify(): String

    fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper)

    @Throws(ExecutionException::class)
    fun initMain(wrapper: NetworkWrapper)

    @Throws(TargetAdException::class)
    fun initInterstitial(info: MediationInfo): AdAgent

    @Throws(TargetAdException::class)
    fun initRewarded(info: MediationInfo): AdAgent

    @Throws(TargetAdException::class)
    fun initBanner(info: MediationInfo): AdBannerAgent

}
