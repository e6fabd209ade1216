/*
 * Captures a pager and a page index so the animated scroll can be invoked later from a coroutine.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.pager.PagerState

/** Desplaza el carrusel con animación hasta la página indicada. */
private class ScrollPagina(private val pager: PagerState, private val indice: Int) {
    suspend operator fun invoke() = pager.animateScrollToPage(indice)
}
