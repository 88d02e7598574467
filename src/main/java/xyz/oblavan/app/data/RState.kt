package xyz.oblavan.app.data

/** Room state snapshot. */
data class RState(
    val s: Int, val e: Int, val playing: Boolean, val hold: Boolean,
    val t: Double, val at: Long, val srcId: Int?, val srcLabel: String,
    val op: String, val by: String
)
