/*
 * Reports one cross-promo video ad's playback events for a campaign. Each callback forwards the
 * campaign's matching tracking links to AdTrackingLinkManager, and the show and click callbacks
 * also queue a request on MRGSTransferManager's sending buffer. Every event is guarded by its own
 * AtomicBoolean, so repeated callbacks send it at most once per instance. The pause count and
 * start time collected by onPauseVideo and onStartVideo are read by onShowCompleted, so those
 * calls must come first or the request carries zero pauses and the show time.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoEventSender(
    private val campaign: MRGSAdvertisingCampaign,
    private val payload: String?
) {

    /**
     * Incremented on every pause with no guard, so the show request reports how many times
     * onPauseVideo ran before onShowCompleted.
     */
    private var pausedTimes = 0
    /**
     * Each flag below is flipped by getAndSet or compareAndSet before sending, so with repeated or
     * concurrent calls only the first caller gets through.
     */
    private val isStartEventAlreadySent = AtomicBoolean(false)
    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isCompletedEventAlreadySent = AtomicBoolean(false)
    private val isErrorEventAlreadySent = AtomicBoolean(false)
    private val isClickEventAlreadySent = AtomicBoolean(false)
    private val isClickVideoEventAlreadySent = AtomicBoolean(false)
    private val isClickBannerEventAlreadySent = AtomicBoolean(false)
    private val isMuteEventAlreadySent = AtomicBoolean(false)
    private val isFirstQuartileAlreadySent = AtomicBoolean(false)
    private val isMidpointAlreadySent = AtomicBoolean(false)
    private val isThirdQuartileAlreadySent = AtomicBoolean(false)

    /**
     * -1 means playback has not started yet; the first onStartVideo sets it and later starts leave
     * it unchanged.
     */
    private var atStartWatchingTime: Long = -1

    fun onStartVideo(context: Context) {
        if (atStartWatchingTime == -1L) {
            atStartWatchingTime = System.currentTimeMillis()
        }

        if (!isStartEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo startTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.startTrackingLinks)
        }
    }

    fun onPauseVideo() {
        ++pausedTimes
    }

    fun onVideoCompleted(context: Context) {
        if (!isCompletedEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo completeTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.completeTrackingLinks)
        }
    }

    fun onVideoError(context: Context, message: String) {
        // The flag is set before the link check, so a campaign with no error link never retries
        // and every later error is dropped.
        if (!isErrorEventAlreadySent.getAndSet(true)) {
            val errorMacros = campaign.errorLink
            if (errorMacros.isNullOrEmpty()) {
                return
            }

            var link = errorMacros
            if (errorMacros.contains("[ERRORCODE]")) {
                // The message is URL-encoded to fit in a query, so "file not found" becomes
                // "file+not+found" in place of every [ERRORCODE].
                val encodedError = URLEncoder.encode(message, "UTF-8")
                link = errorMacros.replace("[ERRORCODE]", encodedError)
            }

            if (link.isNotEmpty()) {
                AdTrackingLinkManager.getInstance().addLinks(context, listOf(link))
            }
        }
    }

    fun onMuteVideo(context: Context) {
        if(!isMuteEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo muteTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.geMuteTrackingLinks())
        }
    }

    fun onShowCompleted(context: Context, currentVideoTime: Long, fromTimer: Boolean) {
        // getAndSet returns the previous value, so only the first call continues; a later call
        // with another video time is logged and ignored.
        if (isShowEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: ${campaign.id}")
            return
        }

        val campaignPayload = payload ?: ""
        val userAgent = DeviceUtils.getUserAgent(context).orElse("")
        // Falls back to the current time when onStartVideo was never called, so the start time and
        // the queue date are then nearly equal.
        val requestTime =
            if (atStartWatchingTime == -1L) System.currentTimeMillis() else atStartWatchingTime

        val requestBuilder =
            AdvertisingCompleteRequest.createVideoRequest(campaign.id, false, campaignPayload)
                .setWatchedTill(currentVideoTime)
                .sentByTimer(fromTimer)
                .queueAddingDate(System.currentTimeMillis())
                .startWatchTime(requestTime)
                .numberOfPauses(pausedTimes)
                .price(campaign.price)
                .serverPayload(campaign.serverPayload)
                .withUserAgent(userAgent)

        // When finAnyPrice returns a pair, its first item as Double and its second item are
        // attached through ironSource; on null the request is built without them.
        MRGSPriceKeeper.getInstance().finAnyPrice()?.let { price ->
            requestBuilder.ironSource(price.first.toDouble(), price.second)
        }

        MRGSTransferManager.addToSendingBuffer(requestBuilder.build())
        // The campaign is saved to history only on the first show, after its request has been
        // queued.
        AdvertHistoryManager.getInstance().saveCampaign(campaign)
    }

    /**
     * Sends the click action (at most once per sender) and the campaign's
     * click tracking links when the video is clicked.
     */
    fun onClickVideo(context: Context) {
        // This flag only stops repeated video clicks; a banner click has its own flag.
        if(isClickVideoEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }

        onClick(context)

        MRGSLog.d("Cross-promo clickTrackingLinks.")
        AdTrackingLinkManager.getInstance().addLinks(context, campaign.clickTrackingLinks)
    }

    /**
     * Sends the click action (at most once per sender) and the campaign's
     * companion click tracking links when the banner is clicked.
     */
    fun onClickBanner(context: Context) {
        if (isClickBannerEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }

        onClick(context)

        MRGSLog.d("Cross-promo companionClickTracking.")

        AdTrackingLinkManager.getInstance()
            .addLinks(context, campaign.companionClickTrackingLinks)
    }

    /**
     * Progress is compared against fractions of the video. A single call with 0.8 passes all three
     * checks and sends the first quartile, midpoint and third quartile links in that order, and
     * later calls then send nothing.
     */
    fun onPlayerProgress(context: Context, progress: Double) {
        if(!isFirstQuartileAlreadySent.get() && progress >= 0.25) {
            isFirstQuartileAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.firstQuartileTrackingLinks)
            MRGSLog.d("Progress observing: first quartile tracking sent")
        }
        if(!isMidpointAlreadySent.get() && progress >= 0.5) {
            isMidpointAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.midpointTrackingLinks)
            MRGSLog.d("Progress observing: midpoint tracking sent")
        }
        if(!isThirdQuartileAlreadySent.get() && progress >= 0.75) {
            isThirdQuartileAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.thirdQuartileTrackingLinks)
            MRGSLog.d("Progress observing: third quartile tracking sent")
        }
    }

    private fun onClick(context: Context) {
        // The click action is shared by video and banner clicks: whichever comes first sends it,
        // and the other only adds its own tracking links.
        if(isClickEventAlreadySent.compareAndSet(false, true)) {
            val requestBuilder = AdvertisingClickAction.createRequest(
                campaign.id, campaign.subId, DeviceUtils.getUserAgent(context).orElse("")
            )
            requestBuilder.setPrice(campaign.price)
            requestBuilder.setServerPayload(campaign.serverPayload)

            MRGSPriceKeeper.getInstance().finAnyPrice()?.let { price ->
                requestBuilder.ironSource(price.first.toDouble(), price.second)
            }

            MRGSTransferManager.addToSendingBuffer(requestBuilder.build())
        }
    }
}
