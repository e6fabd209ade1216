package com.daltedex.app.prestamos

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.daltedex.app.PruebaApp
import com.daltedex.app.hay

/** La oficina entra al panel y toca uno de sus accesos (p. ej. "Morosos", "Solicitudes"). */
fun PruebaApp.entrarAlAcceso(acceso: String) {
    entrar("admin", "admin123")
    esperarTexto("Mi dinero", substring = true)
    app.onNodeWithText(acceso).performScrollTo().performClick()
}

/** La oficina abre el expediente del préstamo de [cliente] desde la pestaña Préstamos del panel (con el filtro [estado], p. ej. "Cancelados"). */
fun PruebaApp.abrirPrestamoDe(cliente: String, estado: String? = null) {
    entrar("admin", "admin123")
    esperarTexto("Mi dinero", substring = true)
    app.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText("Préstamos")).performClick()
    esperarTexto("préstamos", substring = true)
    // La lista anterior sigue a la vista hasta que llega la filtrada, con la etiqueta de su estado.
    estado?.let { tocar(it); esperarTexto(it.lowercase().removeSuffix("s")) }
    irATexto(cliente)
    tocar(cliente)
    esperarTexto("Préstamo N.°", substring = true)
}

/** Desplaza la lista de la pantalla (la primera que se desplaza) hasta el texto, esperando a que esté. */
fun PruebaApp.irATexto(texto: String, substring: Boolean = false) = app.waitUntil(10_000) {
    runCatching { app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(texto, substring = substring)) }.isSuccess
}

/** Toca el primero de los nodos con ese texto (p. ej. un botón que se repite por fila). */
fun PruebaApp.tocarPrimero(texto: String) = app.onAllNodesWithText(texto)[0].performClick()

/** Espera el aviso (snackbar) y a que se vaya, para que no tape los botones de abajo. */
fun PruebaApp.verAviso(texto: String) {
    esperarTexto(texto, substring = true)
    app.waitUntil(15_000) { !app.hay(texto, substring = true) }
}
