/*
 * Builds a payment result from the query string of a URL. fromUrl turns the query into a key-value
 * map through parseUrlQuery. It then requires an order ID, a known Message, a payment type and an
 * action, and optionally decodes a JSON details field. Any missing required key makes the result
 * null.
 */
package no.evvitix.apps.trumf.objects

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.net.URL
import java.net.URLDecoder

/**
 * Response object for encapsulating data from payment.
 */
data class WebshopPaymentResponse (

    private val mwOrderId: String,
    private val message: Message,
    private val paymentType: String,
    private val action: String,
    private val details: Details?
) : Serializable {

    data class Details(
        private var aeraResponseCode: String
    )

    companion object {
        fun fromUrl(urlString: String): WebshopPaymentResponse? {
            // Null when the URL has no query part.
            val map = parseUrlQuery(urlString) ?: return null
            val orderId = map["mwOrderId"] ?: return null
            // The match is exact, so a value in another case or an unknown code returns null.
            val message = Message.values().filter { it.string == map["message"] }.firstOrNull() ?: return null
            // Falls back to the "type" key. For example,
            // ?mwOrderId=42&message=ID_OUT_CANCEL_PAYMENT&type=card&action=close gives paymentType
            // "card".
            val paymentType = map["paymentType"] ?: map["type"] ?: return null
            val action = map["action"] ?: return null

            var details: Details? = null
            if (map["details"] != null) {
                // details is URL-decoded and then parsed as JSON. A decoding or parsing failure
                // leaves details null without rejecting the response.
                try {
                    val detailsJson = map["details"] as String
                    val decodedJson = URLDecoder.decode(detailsJson, "UTF-8")
                    details = Gson().fromJson(decodedJson, Details::class.java)
                } catch (e: Exception) {
                    // Do nothing
                }
            }

            return WebshopPaymentResponse(orderId, message, paymentType, action, details)
        }
    }

    enum class Message(val string: String) {
        @SerializedName("ID_OUT_PROCEED_PAYMENT")
        Proceed(string = "ID_OUT_PROCEED_PAYMENT"),
        @SerializedName("ID_OUT_CANCEL_PAYMENT")
        Cancel(string = "ID_OUT_CANCEL_PAYMENT"),
        @SerializedName("ID_OUT_ERROR_PAYMENT")
        Error(string = "ID_OUT_ERROR_PAYMENT"),
        @SerializedName("ID_OUT_UNKNOWN_PAYMENT")
        Unknown(string = "ID_OUT_UNKNOWN_PAYMENT")
    }
}

fun parseUrlQuery(urlString: String?): Map<String, String>? {
    return parseQueryMap(urlString)
}

private fun parseQueryMap(urlString: String?): Map<String, String>? {
    // URL throws MalformedURLException for a null or malformed string. Values in the query are not
    // URL-decoded here.
    val query = URL(urlString).query ?: return null

    // Splits on every '=', so "a=b=c" keeps only "b". A pair without '=' throws
    // IndexOutOfBoundsException, and a repeated key keeps its last value.
    return query.split("&")
        .map { it.split("=") }
        .associate { it[0] to it[1] }
}
