/*
 * Names the ad systems a request can come from, each with a numeric id.
 */
package com.braviria.internal.ads

import com.braviria.InternalAPI

@InternalAPI
enum class AdSystem(val id: Int) {
    APP(1),
    IRON_SOURCE(2)
}
