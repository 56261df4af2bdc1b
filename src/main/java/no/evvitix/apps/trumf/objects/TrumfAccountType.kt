package no.evvitix.apps.trumf.objects

import n4.c_2

/**
 * Each constant carries a lowercase string through c_2, unlike its capitalized name.
 */
enum class TrumfAccountType {
    @c_2("trumf")
    Trumf,
    @c_2("corporate")
    Corporate
}
