package com.cleversolutions.ads

/**
 * Status of MediationAgent.
 */
enum class AdStatus {

    /**
     * The ad type is not loading and there is no ad.
     */
    Idle,

    /**
     * The ad type is loading right now.
     */
    Loading,

    /**
     * The ad type has network timeout on load or show.
     */
    Timeout,

    /**
     * The ad type failed to load.
     */
    Error,

    /**
     * The ad type is pending.
     */
    Pending,

    /**
     * The ad type has error initialization and this ad agent can't be used.
     */
    InitFailed,

    /**
     * The ad type is not supported by agent.
     */
    NotSupportedType,

    /**
     * The ad type is ignored.
     */
    Ignored,

    /**
     * The ad type is skipped.
     */
    Skiped,

    /**
     * The ad type is loading for the first time.
     */
    FirstStart
}
