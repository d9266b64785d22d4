package com.jalvetor.bizkaianetwork

import java.util.Date

/** Stands in for the build-generated class: the build's date, shown by Ayuda. */
object BuildConfig {
    val buildTime: Date = Date(1797465600000L)
}
