/*
 * Keeps distinct items in a copy-on-write set and sorts them only when read, so max, pollMax and
 * trimming each scan the whole set.
 */
package com.drabenex.xmediator.core.domain.cache

import java.util.concurrent.CopyOnWriteArraySet

internal class InMemorySortedCache<T : Comparable<T>>(
    override val name: String
) : SortedCache<T> {
    private val items = CopyOnWriteArraySet<T>()

    override fun size(): Int = items.size

    override fun max(): T? = items.maxOrNull()

    override fun pollMax(): T? = items.maxOrNull()?.takeIf {
        items.remove(it)
    }

    override fun toDescendingList(): List<T> = items.toList().sortedDescending()

    override fun addAll(value: List<T>) = items.addAll(value)

    override fun trimToSize(size: Int): List<T> {
        val result = mutableListOf<T>()
        while (items.size > size) {
            val min = items.minOrNull() ?: break
            // Stops if another thread removed min first, so the returned list may hold fewer items
            // than the excess.
            items.remove(min).takeIf { it }?.let { result.add(min) } ?: break
        }
        return result
    }
}
