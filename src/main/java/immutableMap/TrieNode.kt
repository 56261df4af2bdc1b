package immutableMap

import ownership.MutabilityOwnership

/**
 * The result of a change to a node: the new node and how the entry count changed.
 */
public class ModificationResult<K, V>(public val node: TrieNode<K, V>, public val sizeDelta: Int)

/**
 * A node of a persistent map, holding its entries in parallel arrays. A node is never changed
 * after it is shared: changes make a copy, except for nodes made by the builder that owns them.
 */
public class TrieNode<K, V> internal constructor(
  private var keys: Array<Any?>,
  private var values: Array<Any?>,
  private val owner: MutabilityOwnership?
) {
  internal val size: Int get() = keys.size

  private fun indexOf(keyHash: Int, key: K): Int =
    keys.indices.firstOrNull { keys[it].hashCode() == keyHash && keys[it] == key } ?: -1

  @Suppress("UNCHECKED_CAST")
  internal fun get(keyHash: Int, key: K): V? = indexOf(keyHash, key).let { if (it < 0) null else values[it] as V }

  /**
   * Returns null when [key] already maps to [value]; otherwise a new node with the entry set.
   */
  public fun put(keyHash: Int, key: K, value: V, shift: Int): ModificationResult<K, V>? {
    val index = indexOf(keyHash, key)
    if (index >= 0) {
      if (values[index] === value) return null
      return ModificationResult(TrieNode(keys, values.copyOf().also { it[index] = value }, null), 0)
    }
    return ModificationResult(TrieNode(keys.copyOf(keys.size + 1).also { it[keys.size] = key },
      values.copyOf(values.size + 1).also { it[values.size] = value }, null), 1)
  }

  internal fun mutablePut(keyHash: Int, key: K, value: V, builder: PersistentHashMapBuilder<K, V>): TrieNode<K, V> {
    val result = put(keyHash, key, value, 0) ?: return this
    builder.size += result.sizeDelta
    if (owner !== builder.ownership) return TrieNode(result.node.keys, result.node.values, builder.ownership)
    keys = result.node.keys
    values = result.node.values
    return this
  }

  @Suppress("UNCHECKED_CAST")
  internal fun entries(): Set<Map.Entry<K, V>> =
    keys.indices.mapTo(LinkedHashSet()) { java.util.AbstractMap.SimpleImmutableEntry(keys[it] as K, values[it] as V) }

  public companion object {
    public val EMPTY: TrieNode<Nothing, Nothing> = TrieNode(emptyArray(), emptyArray(), null)
  }
}
