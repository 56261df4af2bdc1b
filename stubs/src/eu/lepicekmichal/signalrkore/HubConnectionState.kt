// Stand-in for SignalRKore (eu.lepicekmichal.signalrkore), a Kotlin SignalR client no registry
// serves: only the members this app calls. The work is handed to Microsoft's SignalR Java client.
package eu.lepicekmichal.signalrkore

enum class HubConnectionState {
    CONNECTED,
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
}
