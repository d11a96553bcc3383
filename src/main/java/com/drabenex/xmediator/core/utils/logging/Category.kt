/*
 * Names the source of a log line; as a data class, equal values make equal categories.
 */
package com.drabenex.xmediator.core.utils.logging

/**
 * Tags a log line with the part of the SDK that wrote it. Parts add their own values as
 * extensions on the companion, for example `val Category.Companion.x get() = Category("X")`.
 */
data class Category(val value: String) {
    companion object {
        val default: Category = Category("DEFAULT")
        val banner: Category = Category("BANNER")
    }
}
