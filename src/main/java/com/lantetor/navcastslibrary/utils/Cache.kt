/*
 * Declares a keyed store with indexed get and set, removal, clearing and size.
 */
package com.lantetor.navcastslibrary.utils

interface Cache {
    operator fun get(key: Any): Any?
    operator fun set(key: Any, value: Any?)
    fun clear()
    fun remove(key: Any): Any?
    fun getSize(): Int
}
