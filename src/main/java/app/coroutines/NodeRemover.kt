package app.coroutines

import E7.o_2
import E7.q_2

import app.registry.DefinitionRegistry

public class NodeRemover {
    private val list = DefinitionRegistry()

    public fun removeDefinition(definition: Definition, value: Any?) {
        // Returns without doing anything when the registry holds no head for this definition.
        val head = list.get(definition) as o_2? ?: return

        // Walks the linked nodes from the head until it comes back around to the head
        var node: q_2 = head.k() as q_2
        while (node != head) {
            node = node.m()
        }
    }
}
