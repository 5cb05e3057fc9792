package com.rallelio.algorithms

import java.util.PriorityQueue

/**
 * A send queue ordered by priority (lower value first),
 * FIFO within the same priority.
 */
class PacketPriorityQueue<T>(private val priorityOf: (T) -> Int) {
    /**
     * seq breaks ties between equal priorities, giving FIFO order that PriorityQueue alone does
     * not guarantee.
     */
    private data class Entry<T>(val priority: Int, val seq: Long, val item: T)

    private var counter = 0L
    private val heap = PriorityQueue<Entry<T>>(compareBy({ it.priority }, { it.seq }))

    @Synchronized
    fun offer(item: T) { heap.add(Entry(priorityOf(item), counter++, item)) }

    @Synchronized fun poll(): T? = heap.poll()?.item
    @Synchronized fun peek(): T? = heap.peek()?.item
    val size: Int @Synchronized get() = heap.size
    fun isEmpty(): Boolean = size == 0
}
