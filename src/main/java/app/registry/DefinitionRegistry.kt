package app.registry

import io.ktor.util.internal.LockFreeLinkedListHead
import io.ktor.util.internal.LockFreeLinkedListNode
import io.ktor.utils.io.InternalAPI
import java.util.concurrent.ConcurrentHashMap

/**
 * A key under which values are registered; compared by identity.
 */
public open class Definition

/**
 * For each definition, the list of values registered under it, as linked nodes behind a head.
 */
@OptIn(InternalAPI::class)
public class DefinitionRegistry {
    private val heads = ConcurrentHashMap<Definition, LockFreeLinkedListHead>()

    public fun get(definition: Definition): LockFreeLinkedListHead? = heads[definition]

    public fun add(definition: Definition, value: Any?) {
        heads.computeIfAbsent(definition) { LockFreeLinkedListHead() }.addLast(Entry(value))
    }

    public class Entry(public val value: Any?) : LockFreeLinkedListNode()
}
