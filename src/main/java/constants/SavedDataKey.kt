package constants

/**
 * Keys of the values the app keeps: in intent extras (ShowQrOnStart) and in Logger's preferences.
 */
enum class SavedDataKey(val key: String) {
    ShowQrOnStart("showQrOnStart"),
    SavedData("savedData"),
    AccessToken("accessToken"),
    CachedQrCode("cachedQrCode"),
    IdToken("idToken"),
    SessionId("sessionId"),
    UserId("userId"),
    SignedIn("signedIn"),
    OverrideAppUrl("overrideAppUrl"),
    OverrideClientId("overrideClientId"),
    PushNotificationsEnabled("pushNotificationsEnabled"),
    PushToken("pushToken"),
    NavigateTo("navigateTo"),
}
