/*
 * Checks that FileStore writes a value to the file through its OkioSerializer, keeping non-ASCII
 * text as UTF-8. After close, a write throws IllegalStateException and leaves the file as it was.
 */
package app.storage

import androidx.datastore.core.okio.OkioSerializer
import kotlinx.coroutines.runBlocking
import okio.BufferedSink
import okio.BufferedSource
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FileStoreTest {
  /**
   * Stores the string as bare UTF-8, so the file's content equals the value written.
   */
  private object Text : OkioSerializer<String> {
    override val defaultValue = ""
    override suspend fun readFrom(source: BufferedSource) = source.readUtf8()
    override suspend fun writeTo(t: String, sink: BufferedSink) {
      sink.writeUtf8(t)
    }
  }

  @Test
  fun writeGoesThroughTheSerializerUntilClosed() = runBlocking<Unit> {
    val path = kotlin.io.path.createTempFile("store", ".txt").toOkioPath()
    val store = FileStore(FileSystem.SYSTEM, path, Text)

    store.write("saved øre")
    assertEquals("saved øre", FileSystem.SYSTEM.read(path) { readUtf8() })

    store.close()
    assertThrows(IllegalStateException::class.java) { runBlocking { store.write("late") } }
    assertEquals("saved øre", FileSystem.SYSTEM.read(path) { readUtf8() })
    FileSystem.SYSTEM.delete(path)
  }
}
