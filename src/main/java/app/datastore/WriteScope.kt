package app.datastore

/**
 * Writes a new value to the storage behind a store.
 */
interface WriteScope<T> {
    suspend fun write(value: T)
}
