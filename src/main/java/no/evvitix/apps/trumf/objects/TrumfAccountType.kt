package no.evvitix.apps.trumf.objects

import com.google.gson.annotations.SerializedName

/**
 * Each constant carries a lowercase string through @SerializedName, unlike its capitalized name.
 */
enum class TrumfAccountType {
    @SerializedName("trumf")
    Trumf,
    @SerializedName("corporate")
    Corporate
}
