/*
 * Persistent hash map from CompositionLocal to State that also answers LocalValueMap lookups.
 * putValue returns a new map that shares the trie, or the same instance when nothing changed.
 * Builder edits the trie under an ownership token, and build wraps the result.
 */
package compose.runtime

import immutableMap.PersistentHashMap
import immutableMap.PersistentHashMapBuilder
import immutableMap.TrieNode
import ownership.MutabilityOwnership
import androidx.compose.runtime.State
import runtime.CompositionLocal
import runtime.LocalValueMap
import runtime.read

internal class PersistentCompositionLocalMap(
  node: TrieNode<CompositionLocal<Any?>, State<Any?>>,
  size: Int
) : PersistentHashMap<CompositionLocal<Any?>, State<Any?>>(node, size), LocalValueMap {

  override fun <T> valueOf(key: CompositionLocal<T>): T = read(key)

  override fun builder(): Builder = Builder(this)

  override fun putValue(key: CompositionLocal<Any?>, value: State<Any?>): LocalValueMap {
    // Shift 0 starts the insert at the trie root.
    val result = node.put(key.hashCode(), key, value, 0)
    // A null result means the trie did not change, so this same map is returned.
    if (result == null) return this
    // The size grows by sizeDelta, e.g. 3 plus 1 gives 4 when a new key is added.
    return PersistentCompositionLocalMap(result.node, size + result.sizeDelta)
  }

  class Builder(private var map: PersistentCompositionLocalMap) :
    PersistentHashMapBuilder<CompositionLocal<Any?>, State<Any?>>(map), LocalValueMap.Builder {

    override fun build(): PersistentCompositionLocalMap {
      // An unchanged root means no edits since the last build, so the cached map is returned as
      // is.
      map = if (node === map.node) {
        map
      } else {
        // A fresh owner keeps later edits from mutating the map being returned.
        ownership = MutabilityOwnership()
        PersistentCompositionLocalMap(node, size)
      }
      return map
    }
  }

  public companion object {
    /**
     * Shares the single empty trie node, cast to this key and value type.
     */
    val Empty: PersistentCompositionLocalMap = PersistentCompositionLocalMap(
      TrieNode.EMPTY as TrieNode<CompositionLocal<Any?>, State<Any?>>,
      0
    )
  }
}
