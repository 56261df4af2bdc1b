package immutableMap

import ownership.MutabilityOwnership

/**
 * An immutable map over a [TrieNode]; changes go through [builder].
 */
public open class PersistentHashMap<K, V>(public val node: TrieNode<K, V>, override val size: Int) : AbstractMap<K, V>() {
  override fun get(key: K): V? = node.get(key.hashCode(), key)

  override fun containsKey(key: K): Boolean = node.get(key.hashCode(), key) != null

  override val entries: Set<Map.Entry<K, V>> get() = node.entries()

  public open fun builder(): PersistentHashMapBuilder<K, V> = PersistentHashMapBuilder(this)
}

/**
 * Batches changes to a [PersistentHashMap]: nodes it has copied once are changed in place until
 * [build] hands them out.
 */
public open class PersistentHashMapBuilder<K, V>(private var map: PersistentHashMap<K, V>) {
  public var ownership: MutabilityOwnership = MutabilityOwnership()
  public var node: TrieNode<K, V> = map.node
    private set
  public var size: Int = map.size
    internal set

  public open fun build(): PersistentHashMap<K, V> {
    if (node !== map.node) {
      ownership = MutabilityOwnership()
      map = PersistentHashMap(node, size)
    }
    return map
  }

  public fun put(key: K, value: V): V? {
    val previous = node.get(key.hashCode(), key)
    node = node.mutablePut(key.hashCode(), key, value, this)
    return previous
  }
}
