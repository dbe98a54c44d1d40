/*
 * Tests the ironSource custom network adapter under Robolectric: init with the sdkKey from the
 * network configuration, impressions feeding revenue stats and posted events, the
 * impression-listening activator and the debug log switch. listener records each init callback as
 * a string in results, so a test can compare the whole sequence. Every test starts from
 * resetBraviria, and tests that need queued SDK work finished call drainWork before asserting.
 */
package com.ironsource.adapters.custom.braviria

import com.braviria.Braviria
import com.braviria.drainWork
import com.braviria.internal.AdCounterHolder
import com.braviria.internal.KoinHolder
import com.braviria.internal.mediation.MediationAdapter
import com.braviria.resetBraviria
import com.ironsource.adapters.custom.braviria.internal.AdRevenue
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.impressionData.ImpressionData

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import standin.BraviriaRoutes
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class BraviriaCustomAdapterTest {
    /**
     * Holds "success" or "<code> <message>" for each init callback, in the order the callbacks
     * arrive.
     */
    private val results = mutableListOf<String>()
    private val listener = object : NetworkInitializationListener {
        override fun onInitSuccess() { results += "success" }
        override fun onInitFailed(code: Int, message: String?) { results += "$code $message" }
    }

    @Before
    fun reset() = resetBraviria()

    /**
     * Each call makes a fresh adapter; the sdkKey travels in the configuration map of AdData.
     */
    private fun init(configuration: Map<String, Any>) = BraviriaCustomAdapter().apply {
        init(AdData(null, configuration, mapOf()), RuntimeEnvironment.getApplication(), listener)
    }

    private fun impression(revenue: Double) = ImpressionData(
        JSONObject().put("revenue", revenue).put("adNetwork", "unity").put("placement", "level_end")
    )

    @Test
    fun initStartsTheSdkWithTheSdkKey() {
        val adapter = init(mapOf("sdkKey" to "v01p01game12"))

        assertEquals(listOf("success"), results)
        assertTrue(Braviria.instance.isInitialized)
        assertEquals("0.0.7", adapter.networkSDKVersion)
    }

    @Test
    fun initFailsOnMalformedOrMissingKey() {
        // Four failing inits in order. The first two fail with code 1000 and a message naming the
        // key's problem; the empty and the missing key are refused with code 1002.
        init(mapOf("sdkKey" to "v02p01game42"))
        init(mapOf("sdkKey" to "v01p01game42"))
        init(mapOf("sdkKey" to ""))
        init(mapOf())

        assertTrue(results[0], results[0].startsWith("1000 Couldn't initialize Braviria SDK") &&
            results[0].contains("Invalid version or platform in AppKey: v02p01game42"))
        assertTrue(results[1], results[1].contains("Invalid check sum in AppKey: v01p01game42"))
        assertEquals(listOf("1002 sdkKey is empty.", "1002 applicationSettings is null."), results.drop(2))
        assertFalse(Braviria.instance.isInitialized)
    }

    @Test
    fun impressionUpdatesStatsAndReachesTheEventsEndpoint() {
        // The SDK's API host is pointed at the test server before init, with earlier recorded
        // requests cleared, so only this test's events are counted.
        val server = StandInServer.start()
        BraviriaRoutes.register(server)
        server.clear()
        Braviria.instance.config.apiHost = server.host()
        val adapter = init(mapOf("sdkKey" to "v01p01game12"))

        adapter.onImpressionSuccess(impression(1.0))
        adapter.onImpressionSuccess(impression(2.0))
        // Impression handling is queued on the work dispatcher, so the stats are read only after
        // drainWork.
        drainWork()

        val stats = KoinHolder.koin().get<AdCounterHolder>().revenueStats
        // Two impressions of 1.0 and 2.0 give count 2, max 2.0 and average (1.0 + 2.0) / 2 = 1.5.
        assertEquals(2, stats.count)
        assertEquals(2.0, stats.maxRevenue, 0.0)
        assertEquals(1.5, stats.avgRevenue, 0.0)
        val events = server.received(BraviriaRoutes.EVENTS).map { JSONObject(it.body) }
        // Each impression posts one event, and the second one carries revenue 2.0.
        assertEquals(listOf("ironsource_view", "ironsource_view"), events.map { it.getString("name") })
        val data = events[1].getJSONObject("data")
        assertEquals(2.0, data.getDouble("revenue"), 0.0)
        // adNetwork and placement come from the impression data, while mediationNetwork and
        // currency arrive as "ironsource" and "USD".
        assertEquals("unity ironsource USD level_end", listOf("adNetwork", "mediationNetwork", "currency", "placement").joinToString(" ") { data.getString(it) })
    }

    @Test
    fun impressionsBeforeInitAreDropped() {
        // Both the adapter and a bare MediationAdapter get an impression before any init. The
        // count is still 0 after init, so neither impression was held for later.
        val adapter = BraviriaCustomAdapter()
        val mediation = MediationAdapter.newAdapter()
        adapter.onImpressionSuccess(impression(3.0))
        mediation.onImpressionSuccess(AdRevenue(impression(3.0)))

        init(mapOf("sdkKey" to "v01p01game12"))

        assertEquals(0, KoinHolder.koin().get<AdCounterHolder>().revenueStats.count)
    }

    @Test
    fun activatorIsCalledOnceWhenTheSdkHasStarted() {
        var early = 0
        // An activator set before initialization isn't called, even after the queued work drains.
        val before = MediationAdapter.newAdapter().apply { setImpressionListeningActivator { early++ } }
        drainWork()
        assertEquals(0, early)

        // Initializing twice still calls the early activator only once.
        before.initialize(RuntimeEnvironment.getApplication(), "v01p01game12")
        before.initialize(RuntimeEnvironment.getApplication(), "v01p01game12")
        var late = 0
        // An adapter made after initialization gets its activator called too, also once.
        MediationAdapter.newAdapter().apply { setImpressionListeningActivator { late++ } }
        drainWork()

        assertEquals(1, early)
        assertEquals(1, late)
    }

    @Test
    fun debugSwitchesTheAdapterLog() {
        // Only the log made while debug is on reaches the adapter's tag, with the "Adapter error:"
        // prefix and its throwable. Turning debug on also sets the SDK's debugEnabled.
        val adapter = BraviriaCustomAdapter()
        adapter.log("Tag", "unseen")
        adapter.setAdapterDebug(true)
        adapter.log("Tag", "seen", IllegalStateException("boom"))
        assertTrue(Braviria.instance.config.debugEnabled)
        adapter.setAdapterDebug(false)
        adapter.log("Tag", "unseen")

        val logs = ShadowLog.getLogsForTag("Braviria-ADAPTER")
        assertEquals(listOf("Adapter error: Tag seen"), logs.map { it.msg })
        assertEquals("boom", logs[0].throwable.message)
    }
}
