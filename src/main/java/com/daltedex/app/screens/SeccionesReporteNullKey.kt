/*
 * Supplies a content-type function that returns null for every item.
 */
package com.daltedex.app.screens

/** Content type lookup that gives every item no content type. */
private object SeccionesReporteNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
