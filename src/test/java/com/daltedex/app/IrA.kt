package com.daltedex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/**
 * Entra como [usuario] y toca, uno tras otro, los textos que llevan a una pantalla (una pestaña, un
 * enlace, un botón). Se buscan sin fusionar: el botón flotante extendido no sube su texto al botón.
 */
fun PruebaApp.entrarYTocar(usuario: String, clave: String, vararg textos: String) {
    entrar(usuario, clave)
    for (t in textos) {
        app.waitUntil(15_000) { app.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText(t, useUnmergedTree = true).performClick()
    }
}
