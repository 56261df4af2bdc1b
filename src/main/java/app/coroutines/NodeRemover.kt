package app.coroutines

import io.ktor.util.internal.LockFreeLinkedListNode
import io.ktor.utils.io.InternalAPI

import app.registry.Definition
import app.registry.DefinitionRegistry

@OptIn(InternalAPI::class)
public class NodeRemover(
    private val registry: DefinitionRegistry = DefinitionRegistry()
) {

    public fun removeDefinition(definition: Definition, value: Any?) {
        // Returns without doing anything when the registry holds no head for this definition.
        val head = registry.get(definition) ?: return

        // Walks the linked nodes from the head until it comes back around to the head, removing
        // each node that holds the value
        var node: LockFreeLinkedListNode = head.next as LockFreeLinkedListNode
        while (node != head) {
            if (node is DefinitionRegistry.Entry && node.value == value) node.remove()
            node = node.nextNode
        }
    }
}
