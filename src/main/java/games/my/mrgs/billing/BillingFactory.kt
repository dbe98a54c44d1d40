/*
 * Chooses the MRGSBilling implementation for the configured store platform. createBilling differs
 * from createPlatformBilling only when internal billing is requested on ANDROID, where it returns
 * GoogleBillingService instead of GoogleBilling. Every other case falls through to the platform
 * mapping, and unlisted platforms get NotInitializedBilling.
 */
package games.my.mrgs.billing

import android.content.Context
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.GoogleBillingService

internal object BillingFactory {

    @JvmStatic
    fun createBilling(
        context: Context,
        params: MRGServiceParams,
        samsungParams: MRGSSamsungBillingParams?,
        useInternalBilling: Boolean
    ): MRGSBilling {
        // The passed context is used only by GoogleBillingService; the other branches ignore it.
        return if (useInternalBilling) {
            when (params.platform) {
                MRGSPlatform.ANDROID -> GoogleBillingService(context)
                else -> createPlatformBilling(params, samsungParams)
            }
        } else {
            createPlatformBilling(params, samsungParams)
        }
    }

    private fun createPlatformBilling(
        params: MRGServiceParams,
        samsungParams: MRGSSamsungBillingParams?
    ): MRGSBilling {
        return when (params.platform) {
            MRGSPlatform.ANDROID -> GoogleBilling()
            // Without the Amazon Appstore SDK the module still starts, with billing not initialised.
            MRGSPlatform.AMAZON -> try {
                AmazonBilling.create()
            } catch (e: ClassNotFoundException) {
                NotInitializedBilling()
            } catch (e: NoClassDefFoundError) {
                NotInitializedBilling()
            }
            // Takes MRGService.getAppContext() rather than the context given to createBilling.
            MRGSPlatform.FACEBOOK_CLOUD -> FacebookCloudBilling(MRGService.getAppContext())
            MRGSPlatform.HUAWEI -> HuaweiBilling()
            // samsungParams is passed on as given, so it may be null here.
            MRGSPlatform.SAMSUNG -> SamsungBilling(samsungParams)
            MRGSPlatform.ONESTORE -> OneStoreBilling()
            else -> NotInitializedBilling()
        }
    }


}
