package com.jalderia.tornadowatch.data

/** An active Tornado Watch area. */
data class Watch(
    val area: String,
    val headline: String,
    val issued: String,
    val expires: String,
    val upgraded: Boolean,
)
