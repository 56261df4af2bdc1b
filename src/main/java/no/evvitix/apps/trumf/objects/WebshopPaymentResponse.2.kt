package no.evvitix.apps.trumf.objects

import java.net.URL

fun parseUrlQuery(urlString: String?): Map<String, String>? {
    return parseQueryMap(urlString)
}

private fun parseQueryMap(urlString: String?): Map<String, String>? {
    // A URL without a query gives null; duplicate keys keep their last value.
    val query = URL(urlString).query ?: return null

    return query.split("&")
        .map { it.split("=") }
        .associate { it[0] to it[1] }
}
