/*
 * Data class wrapping a single mutable Date timestamp.
 */
package no.evvitix.apps.trumf.objects

import java.util.Date

data class NotifyScannedDTO(
    private var timeStamp: Date
) {
}
