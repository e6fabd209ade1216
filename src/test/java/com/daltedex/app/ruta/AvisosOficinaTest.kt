/*
 * Covers the office's screen of route notices: it reopens a resolved notice, opens the loan that
 * notice belongs to, and resolves a pending notice with a reply. abrirAvisos logs in as the office
 * user and waits until the list shows 3 pending notices, which is where both tests start.
 */
package com.daltedex.app.ruta

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.app.PruebaApp
import com.daltedex.app.hay
import com.daltedex.app.prestamos.irATexto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AvisosOficinaTest : PruebaApp() {

    private fun abrirAvisos() {
        entrar("admin", "admin123")
        esperarTexto("Avisos de ruta")
        // The link may sit below the visible area, so it is scrolled into view before the click.
        app.onNode(hasText("Avisos de ruta")).performScrollTo().performClick()
        esperarTexto("Pendientes (3)")
    }

    @Test
    fun reabreUnAvisoResueltoYAbreSuPrestamo() {
        abrirAvisos()
        assertTrue(app.hay("Resueltos (1)"))
        assertTrue(app.hay("La casa del jirón está cerrada; dicen que atiende en el mercado."))
        tocar("Resueltos (1)")
        esperarTexto("No contesta desde el lunes.")
        tocar("Reabrir")
        // Reopening moves the only resolved notice back, so pending goes from 3 to 4.
        esperarTexto("Pendientes (4)")
        // On the server, the notice's estado becomes abierta.
        assertEquals("abierta", servidor.porId("incidencias", 2)!!.get("estado").asString)
        captura("avisos-oficina")
        // El aviso 2 es del préstamo 4 (Jorge Salazar): "Ver préstamo" abre ese expediente.
        tocar("Pendientes (4)")
        // Waits for the confirmation snackbar to go away so it does not cover the buttons.
        app.waitUntil(10_000) { !app.hay("Aviso reabierto.") }
        irATexto("No contesta desde el lunes.")
        // Several notices have a Ver préstamo button; after scrolling to the reopened notice, the
        // last match is taken as its button.
        app.onAllNodesWithText("Ver préstamo").onLast().performScrollTo().performClick()
        esperarTexto("Préstamo N.°", substring = true)
        assertTrue(app.hay("Jorge Salazar"))
        captura("avisos-oficina-prestamo")
    }

    @Test
    fun resuelveUnAvisoConUnaRespuesta() {
        abrirAvisos()
        // The first Resolver opens the form, and the last node with that text confirms it.
        app.onAllNodesWithText("Resolver")[0].performClick()
        escribir("Respuesta al cobrador (opcional)", "Búscala en el mercado.")
        app.onAllNodesWithText("Resolver").onLast().performClick()
        esperarTexto("Resueltos (2)")
        // The resolved notice is found by its reply, skipping rows where respuesta is missing or
        // JSON null.
        val aviso = servidor.lista("incidencias").map { it.asJsonObject }.first { it.get("respuesta")?.takeIf { r -> !r.isJsonNull }?.asString == "Búscala en el mercado." }
        assertEquals("resuelta", aviso.get("estado").asString)
        assertEquals("Búscala en el mercado.", aviso.get("respuesta").asString)
    }
}
