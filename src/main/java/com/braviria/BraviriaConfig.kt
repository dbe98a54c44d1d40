package com.braviria

/**
 * Settings of the SDK that a game may change at any time.
 */
public class BraviriaConfig {
    @Volatile
    public var debugEnabled: Boolean = false

    /**
     * Host (and port) of the ad server that receives the SDK's events; while it is null, events are
     * logged and dropped.
     */
    @Volatile
    public var apiHost: String? = null
}
