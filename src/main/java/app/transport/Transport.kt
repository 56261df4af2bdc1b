package app.transport

import kotlinx.coroutines.flow.Flow

/**
 * One connection to a hub: opened by [connect], carrying raw message bytes both ways.
 */
interface Transport {
    suspend fun connect(url: String)

    fun incomingFlow(): Flow<ByteArray>

    suspend fun send(bytes: ByteArray)

    suspend fun close()
}
