// Stand-in for SignalRKore (eu.lepicekmichal.signalrkore), a Kotlin SignalR client no registry
// serves: only the members this app calls. The work is handed to Microsoft's SignalR Java client.
package eu.lepicekmichal.signalrkore

class HttpHubConnectionBuilder(private val url: String) {

    /** Gives the token sent as "Authorization: Bearer" with the negotiate and the connection. */
    var accessTokenProvider: (suspend () -> String)? = null

    fun build(): HubConnection = HubConnection(url, accessTokenProvider)
}
