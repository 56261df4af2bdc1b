package app.storage

import H8.i_2
import H8.k_2
import H8.u_2
import H8.z_2

import app.datastore.WriteScope

class FileStore<T>(
    fileSystem: k_2,
    path: z_2,
    serializer: Serializer<T>,
) : BaseFileStore<T>(fileSystem, path, serializer), WriteScope<T> {
    override suspend fun write(value: T) {
        // Runs before the file is opened, so a failing check leaves the file untouched.
        checkOpen()
        fileSystem.j(path).use { fileHandle ->
            u_2.a(i_2.F(fileHandle, 0L, 1, null)).use { sink ->
                serializer.writeTo(value, sink)
                fileHandle.flush()
            }
        }
    }
}
