package interfaces

/** The webshop payment the web app starts. */
interface WebshopPaymentInterface {
    fun openWebshopPayment(paymentUrl: String)
}
