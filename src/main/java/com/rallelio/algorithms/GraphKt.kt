@file:JvmName("GraphKt")

package com.rallelio.algorithms

/** Pseudo-destination that matches *any* gateway node (multi-target routing). */
const val ANY_GATEWAY: NodeId = "ANY_GATEWAY"
