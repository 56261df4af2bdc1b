package model

/** The actions of the messages the app sends to the web app. */
enum class MessageType {
    LifecycleEvent,
    CanAccessQrCode,
    StartFlag,
    NavigateTo,
    PushNotificationsGranted,
    AppEnvConfig,
    PlatformAuthenticatorAvailable,
    SavedData,
    AccessToken,
    QrCode,
    ScanBarcodeResponse,
    LoginDidSucceed,
    LoginCanceled,
    LoginError,
    RegistrationRequired,
    SignedOut,
    LogOutComplete,
    LogOutCanceled,
    BackPressed,
    WebshopPaymentResponse,
    WebshopPaymentCancel,
    VippsPaymentResponse,
}
