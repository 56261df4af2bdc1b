package enums

/**
 * The actions the web app asks for through window.Android.performNativeAction, named as the page
 * sends them.
 */
enum class WebAppAction {
    VippsPaymentInitiate,
    WebshopPaymentInitiate,
    Login,
    LoadingComplete,
    GetMemberId,
    GetQrCode,
    ShowNetworkErrorDialog,
    RefreshAccessToken,
    SetPushNotificationsConsent,
    OpenExternalLink,
    OpenRegisterBiometricsURLInBrowser,
    OpenDTK,
    ScanBarcode,
    ScanBarcodeDone,
    OverrideAppUrl,
    OverrideClientId,
    RequestLogOut,
    OpenSettings,
    PlatformAuthenticatorAvailableRequest,
    SetSavedData,
    GetSavedData,
    ForceLogOut,
    ReachedNavigationEnd,
    DownloadReceipt,
    ReadyForAppEnvConfig,
    ReloadApp,
    SetBrightness;

    companion object {
        /** Null for an action the app does not know. */
        fun fromString(action: String): WebAppAction? = entries.firstOrNull { it.name == action }
    }
}
