/*
 * Serializes a value into the store's file through a buffered sink over a read-write handle. It
 * calls checkOpen first and flushes the handle inside the sink's use block.
 */
package app.storage

import androidx.datastore.core.okio.OkioSerializer as Serializer
import okio.FileSystem
import okio.Path
import okio.buffer

import app.datastore.WriteScope

class FileStore<T>(
    fileSystem: FileSystem,
    path: Path,
    serializer: Serializer<T>,
) : BaseFileStore<T>(fileSystem, path, serializer), WriteScope<T> {
    override suspend fun write(value: T) {
        checkOpen()
        fileSystem.openReadWrite(path).use { fileHandle ->
            fileHandle.sink().buffer().use { sink ->
                serializer.writeTo(value, sink)
                fileHandle.flush()
            }
        }
    }
}
