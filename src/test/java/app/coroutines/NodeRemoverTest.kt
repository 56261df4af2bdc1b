/*
 * Checks that removeDefinition drops every entry with the value under that definition, duplicates
 * included. Other values and other definitions are left alone, and removing under a definition
 * never added changes nothing.
 */
package app.coroutines

import app.registry.Definition
import app.registry.DefinitionRegistry
import io.ktor.utils.io.InternalAPI
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(InternalAPI::class)
class NodeRemoverTest {
  /**
   * Collects the definition's entry values in order; the !! fails the test if the definition has
   * no entries.
   */
  private fun DefinitionRegistry.values(definition: Definition): List<Any?> {
    val values = mutableListOf<Any?>()
    get(definition)!!.forEach<DefinitionRegistry.Entry> { values += it.value }
    return values
  }

  @Test
  fun removeDefinitionRemovesOnlyThatValueUnderThatDefinition() {
    val registry = DefinitionRegistry()
    val started = Definition()
    val stopped = Definition()
    listOf("a", "b", "a").forEach { registry.add(started, it) }
    registry.add(stopped, "a")

    val remover = NodeRemover(registry)
    remover.removeDefinition(started, "a")
    remover.removeDefinition(Definition(), "b")

    assertEquals(listOf("b"), registry.values(started))
    assertEquals(listOf("a"), registry.values(stopped))
  }
}
