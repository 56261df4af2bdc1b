/*
 * Immutable snapshot of build number, version, OS version, trumf-ID flags and two base URLs. os is
 * always "android", and trumf-ID stays enabled unless false is passed.
 */
package no.evvitix.apps.trumf.objects

data class AppEnvConfig(
    private val buildNumber: Long,
    private val version: String,
    private val osVersion: String,
    private val isTestTrumfId: Boolean,
    private val isTrumfIdEnabled: Boolean = true,
    private val urls: URLs,
) {
    private val os = "android"

    data class URLs(
        private val appUrl: String,
        private val ngDataBaseUrl: String,
    )
}
