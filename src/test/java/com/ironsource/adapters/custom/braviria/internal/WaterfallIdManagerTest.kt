/*
 * Checks that WaterfallIdManager.getOrCreate returns the same id on repeated calls and a different
 * one after reset.
 */
package com.ironsource.adapters.custom.braviria.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class WaterfallIdManagerTest {
    @Test
    fun keepsOneIdUntilReset() {
        val manager = WaterfallIdManager()
        val first = manager.getOrCreate()

        assertEquals(first, manager.getOrCreate())
        manager.reset()
        assertNotEquals(first, manager.getOrCreate())
    }
}
