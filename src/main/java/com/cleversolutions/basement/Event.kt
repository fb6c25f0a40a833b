package com.cleversolutions.basement

/**
 * Linked list of listeners that can be safely modified during iteration
 */
open class Event<T>() {

    /**
     * Root node of events. When null means no items.
     */
    var root: Node<T>? = null
        private set

    fun add(value: T) {
        // Removing first keeps each value in the list at most once, so adding an existing value
        // moves it to the front.
        remove(value) // If already contains then remove old and add new
        // New nodes are prepended, so forEach visits the most recently added listener first.
        root = Node(value, root)
    }

    operator fun plus(value: T): Event<T> {
        add(value)
        return this
    }

    operator fun plus(event: Event<T>): Event<T> {
        if (root == null) {
            // The other event's nodes are copied in their order, so each chain unlinks its own.
            var node = event.root
            var last: Node<T>? = null
            while (node != null) {
                val copy = Node(node.value, null)
                if (last == null) root = copy else last.next = copy
                last = copy
                node = node.next
            }
        } else if (event.root != null) {
            var node = event.root
            while (node != null) {
                // Each add prepends, so merged values end up in reverse order of the source list.
                add(node.value)
                node = node.next
            }
        }
        return this
    }

    operator fun minus(value: T): Event<T> {
        remove(value)
        return this
    }

    operator fun contains(value: T): Boolean {
        var node = root
        while (node != null) {
            if (node.value == value) return true
            node = node.next
        }
        return false
    }

    inline fun forEach(operation: (T) -> Unit) {
        var node = root
        while (node != null) {
            // precache next for iterating when remove events in listener
            val nextNode = node.next
            try {
                operation(node.value)
            } catch (e: Throwable) {
                // A throwing listener is logged and skipped, and the remaining listeners still
                // run.
                e.logException("SafeEvent")
            }
            node = nextNode
        }
    }

    fun remove(value: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == value) {
                if (prev == null) {
                    root = node.next
                } else {
                    prev.next = node.next
                }
                // Only the first match is unlinked, and add keeps values unique, so there is at
                // most one.
                return
            }
            prev = node
            node = node.next
        }
    }

    fun isEmpty(): Boolean {
        return root == null
    }

    fun count(): Int {
        var counter = 0
        var node = root
        while (node != null) {
            counter++
            node = node.next
        }
        return counter
    }

    class Node<T>(
        val value: T,
        var next: Node<T>?
    )

}
