/*
 * Payment method, order ID and a nullable status grouped into one immutable value.
 */
package no.evvitix.apps.trumf.objects

data class VippsPaymentResponseJSDTO (
    private val paymentMethod: String,
    private val mwOrderId: String,
    private val status: String?
)
