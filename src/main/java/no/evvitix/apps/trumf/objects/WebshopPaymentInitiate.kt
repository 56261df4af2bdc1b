package no.evvitix.apps.trumf.objects

/**
 * The web app's WebshopPaymentInitiate message; its data is the payment page's URL.
 */
data class WebshopPaymentInitiate(
    val data: String
)
