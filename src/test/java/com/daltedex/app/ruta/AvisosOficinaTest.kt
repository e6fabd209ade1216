package com.daltedex.app.ruta

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.app.PruebaApp
import com.daltedex.app.hay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AvisosOficinaTest : PruebaApp() {

    private fun abrirAvisos() {
        entrar("admin", "admin123")
        esperarTexto("Avisos de ruta")
        app.onNode(hasText("Avisos de ruta")).performScrollTo().performClick()
        esperarTexto("Pendientes (1)")
    }

    @Test
    fun reabreUnAvisoResueltoYAbreSuPrestamo() {
        abrirAvisos()
        assertTrue(app.hay("Resueltos (1)"))
        assertTrue(app.hay("La casa del jirón está cerrada; dicen que atiende en el mercado."))
        tocar("Resueltos (1)")
        esperarTexto("No contesta desde el lunes.")
        tocar("Reabrir")
        esperarTexto("Pendientes (2)")
        assertEquals("abierta", servidor.porId("incidencias", 2)!!.get("estado").asString)
        captura("avisos-oficina")
        tocar("Pendientes (2)")
        esperarTexto("No contesta desde el lunes.")
        app.onAllNodesWithText("Ver préstamo")[0].performClick()
        esperarTexto("Préstamo N.° P-0002", substring = true)
        captura("avisos-oficina-prestamo")
    }

    @Test
    fun resuelveUnAvisoConUnaRespuesta() {
        abrirAvisos()
        tocar("Resolver")
        escribir("Respuesta al cobrador (opcional)", "Búscala en el mercado.")
        app.onAllNodesWithText("Resolver")[1].performClick()
        esperarTexto("Resueltos (2)")
        val aviso = servidor.porId("incidencias", 1)!!
        assertEquals("resuelta", aviso.get("estado").asString)
        assertEquals("Búscala en el mercado.", aviso.get("respuesta").asString)
    }
}
