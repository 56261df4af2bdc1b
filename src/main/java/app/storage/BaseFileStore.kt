package app.storage

import androidx.datastore.core.okio.OkioSerializer
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import okio.FileSystem
import okio.Path

/**
 * The file a store works on and the serializer for its value; usable until closed.
 */
open class BaseFileStore<T>(
    protected val fileSystem: FileSystem,
    protected val path: Path,
    protected val serializer: OkioSerializer<T>,
) : Closeable {
    private val closed = AtomicBoolean(false)

    protected fun checkOpen() {
        check(!closed.get()) { "This store has already been closed." }
    }

    override fun close() {
        closed.set(true)
    }
}
