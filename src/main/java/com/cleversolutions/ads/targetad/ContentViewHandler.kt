/*
 * Callbacks for a shown ad view, its cached app, and a request to create and show a view for a
 * given cache type.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.targetad.views.InterstitialBaseActivity

interface ContentViewHandler : TargetAdLogReceiver, ContentObserver {

    val cachedApp: AdApp?

    fun onClickedView()

    fun onClosedView()

    fun onCompletedView()

    fun onOpenedView()

    fun onRestartView()

    fun onViewCreated(handler: InterstitialBaseActivity)

    fun tryCreateAndShowView(cacheType: Int) : Boolean
}
