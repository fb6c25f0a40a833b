/*
 * Stand-in for the Vungle SDK, an ad service that is not rebuilt here: the callback of the
 * initialization.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {

    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
