/*
 * Turns an item key function into an index-based key lookup over a fixed list.
 */
package com.daltedex.app.screens

/** Maps a list index to the key of the item at that index. */
private class SeccionesReporteKeys(val key: Function1<Any?, Any?>, val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
