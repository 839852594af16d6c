/*
 * Validates in-app purchases and subscriptions through the Adjust SDK and reports each outcome as
 * an InAppPurchaseValidationResult. One-time purchases go to Adjust's asynchronous purchase
 * verification, and an AdjustVerificationCallback is given the continuation, this validator and
 * the purchase so it can resume the suspended caller. Subscriptions skip verification: their price
 * is parsed, they are tracked directly as Play Store subscriptions, and success is returned at
 * once. Event tokens and partner parameters come from providers installed by setProviders, so that
 * call should come before validation to get real tokens and parameters.
 */
package com.appodeal.ads.services.adjust.purchasable

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustPlayStoreSubscription
import com.adjust.sdk.purchase.ADJPVerificationState
import com.adjust.sdk.purchase.AdjustPurchase
import com.appodeal.ads.inapp.InAppPurchase
import com.appodeal.ads.modules.common.internal.domain.ParsePriceUseCase
import com.appodeal.ads.modules.common.internal.log.logInternal
import com.appodeal.ads.modules.common.internal.service.InAppPurchaseValidationResult
import com.appodeal.ads.modules.common.internal.service.Purchasable
import com.appodeal.ads.service.ServiceError
import com.appodeal.ads.services.adjust.EventTokenGetter
import com.appodeal.ads.services.adjust.PartnerParamsGetter
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AdjustPurchaseValidator : Purchasable {
    /**
     * Created on first use; a null result means the price string could not be parsed and turns
     * into a track-error failure.
     */
    private val parsePriceUseCase: ParsePriceUseCase by lazy { ParsePriceUseCase() }
    /**
     * Until setProviders runs, every token lookup yields null, so events built earlier carry a
     * null token.
     */
    private var eventTokenProvider: (String) -> String? = { null }
    /**
     * Until setProviders runs, no partner parameters are added to events or subscriptions.
     */
    private var partnerParamsProvider: () -> Map<String, String> = { emptyMap() }

    /**
     * Maps Adjust's verification state to a validation result, tracking the
     * purchase event on success and an error event otherwise.
     */
    @Suppress("DEPRECATION")
    internal fun toValidationResult(
        purchase: InAppPurchase,
        state: ADJPVerificationState
    ): InAppPurchaseValidationResult {
        return when (state) {
            ADJPVerificationState.ADJPVerificationStatePassed -> {
                val currency = purchase.currency
                val price = parsePriceUseCase(purchase.price, currency)
                // An unparseable price fails without tracking any event, even though Adjust
                // reported the purchase as verified.
                if (price == null) {
                    InAppPurchaseValidationResult.Failure(ServiceError.Adjust.InAppPurchaseTrackError)
                } else {
                    val event = AdjustEvent(eventTokenProvider("hs_sdk_purchase"))
                    event.setRevenue(price, currency)
                    // Map plus lets the provider's entries win on duplicate keys, e.g. both maps
                    // holding "source" keep the provider's value.
                    val params = purchase.additionalParameters + partnerParamsProvider()
                    // Each merged pair is attached twice, as a partner parameter and as a callback
                    // parameter.
                    params.forEach { (k, v) ->
                        event.addPartnerParameter(k, v)
                        event.addCallbackParameter(k, v)
                    }
                    Adjust.trackEvent(event)
                    InAppPurchaseValidationResult.Success("trackInApp")
                }
            }
            // Failed, unknown and any other state all track an event with the
            // "hs_sdk_purchase_error" token and differ only in the error message.
            ADJPVerificationState.ADJPVerificationStateFailed -> {
                Adjust.trackEvent(AdjustEvent(eventTokenProvider("hs_sdk_purchase_error")))
                InAppPurchaseValidationResult.Failure(
                    ServiceError.Adjust.PurchaseValidationError("Adjust purchase verification state failed")
                )
            }
            ADJPVerificationState.ADJPVerificationStateUnknown -> {
                Adjust.trackEvent(AdjustEvent(eventTokenProvider("hs_sdk_purchase_error")))
                InAppPurchaseValidationResult.Failure(
                    ServiceError.Adjust.PurchaseValidationError("Adjust purchase verification state unknown")
                )
            }
            else -> {
                Adjust.trackEvent(AdjustEvent(eventTokenProvider("hs_sdk_purchase_error")))
                InAppPurchaseValidationResult.Failure(
                    ServiceError.Adjust.PurchaseValidationError("Adjust purchase not verified")
                )
            }
        }
    }

    override suspend fun validatePurchase(purchase: InAppPurchase): InAppPurchaseValidationResult {
        return when (purchase.type) {
            InAppPurchase.Type.InApp -> {
                // Suspends until the continuation is resumed; if that never happens the caller
                // stays suspended until its coroutine is cancelled.
                suspendCancellableCoroutine { continuation ->
                    AdjustPurchase.verifyPurchase(
                        purchase.sku,
                        purchase.purchaseToken,
                        purchase.developerPayload,
                        AdjustVerificationCallback(continuation = continuation, purchaseValidator = this, purchase = purchase)
                    )
                    // Logged right after verification is started, before any result is known.
                    logInternal(
                        "AdjustService",
                        "Appodeal invoked validatePurchase with $purchase"
                    )
                }
            }
            InAppPurchase.Type.Subs -> {
                val currency = purchase.currency
                val price = parsePriceUseCase(purchase.price, currency)
                if (price == null) {
                    // Subscriptions report SubscriptionTrackError, which callers can tell apart
                    // from the one-time purchase track error.
                    InAppPurchaseValidationResult.Failure(ServiceError.Adjust.SubscriptionTrackError)
                } else {
                    val subscription = AdjustPlayStoreSubscription(
                        price.toLong(),
                        currency,
                        purchase.sku,
                        purchase.orderId,
                        purchase.signature,
                        purchase.purchaseToken
                    )
                    subscription.setPurchaseTime(purchase.purchaseTimestamp)
                    // Merged the same way as for one-time purchases, so provider values override
                    // purchase parameters with the same key.
                    val params = purchase.additionalParameters + partnerParamsProvider()
                    params.forEach { (k, v) ->
                        subscription.addPartnerParameter(k, v)
                        subscription.addCallbackParameter(k, v)
                    }
                    Adjust.trackPlayStoreSubscription(subscription)
                    logInternal(
                        "AdjustService",
                        "Appodeal invoked validatePurchase with $purchase"
                    )
                    // Success only means the subscription was handed to Adjust; no verification
                    // result is awaited here.
                    InAppPurchaseValidationResult.Success("trackSubscription")
                }
            }
        }
    }

    /**
     * Replaces both providers at once; only events built after this call use the new ones.
     */
    fun setProviders(getEventToken: EventTokenGetter, getPartnerParams: PartnerParamsGetter) {
        this.eventTokenProvider = getEventToken
        this.partnerParamsProvider = getPartnerParams
    }
}
