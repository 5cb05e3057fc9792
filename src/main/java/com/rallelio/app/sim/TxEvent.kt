/*
 * Records a from and to Int pair together with the time it happened.
 */
package com.rallelio.app.sim

data class TxEvent(val from: Int, val to: Int, val time: Double)
