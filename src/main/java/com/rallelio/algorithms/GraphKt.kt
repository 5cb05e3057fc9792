@file:JvmName("GraphKt")

package com.rallelio.algorithms

/** A node's id: the phone's persisted node id, or a simulator index as text. */
typealias NodeId = String

/** Pseudo-destination that matches *any* gateway node (multi-target routing). */
const val ANY_GATEWAY: NodeId = "ANY_GATEWAY"
