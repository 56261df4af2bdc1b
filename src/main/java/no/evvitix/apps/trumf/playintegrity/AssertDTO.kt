/*
 * Carries a challenge, an Android integrity token and app and device details, which Gson writes
 * under the capitalized keys named in each SerializedName.
 */
package no.evvitix.apps.trumf.playintegrity

import com.google.gson.annotations.SerializedName

/**
 * Only platform has a default, "Android", so callers may leave it out.
 */
data class AssertDTO(
    @SerializedName("Challenge")
    val challenge: String,
    @SerializedName("AndroidIntegrityToken")
    val integrityToken: String,
    @SerializedName("AndroidPackageName")
    val packageName: String,
    @SerializedName("OsVersion")
    val osVersion: String,
    @SerializedName("DeviceModel")
    val deviceModel: String,
    @SerializedName("OsBuild")
    val osBuild: String,
    @SerializedName("Platform")
    val platform: String = "Android",
    @SerializedName("AppVersion")
    val appVersion: String
)
