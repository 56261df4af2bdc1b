package interfaces

/** Data the web app hands over or asks for. */
interface WebAppDataInterface {
    fun onMemberIdReceived(memberId: String)

    fun fetchQrCode()

    fun onPushPermissionCheck()

    fun saveBase64Image(base64String: String)

    fun onPackageInfoRequested()

    fun onBrightnessChanged(brightness: Int)
}
