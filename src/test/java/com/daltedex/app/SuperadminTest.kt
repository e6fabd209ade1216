package com.daltedex.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.daltedex.app.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** El panel de la plataforma, entrando como superadmin desde el login. */
class SuperadminTest : PruebaApp() {

    /** Lleva la lista de la pantalla hasta el texto (las listas largas no componen lo que no se ve). */
    private fun ver(texto: String, substring: Boolean = false) {
        app.waitUntil(10_000) {
            runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(texto, substring)) }.isSuccess
        }
    }

    private fun alPanel() {
        entrar("super", "super123")
        esperarTexto("Plataforma")
    }

    @Test
    fun panelConEmpresasPorSituacionYSalida() {
        alPanel()
        ver("Empresas por situación")
        ver("Por vencer (1)")
        tocar("Por vencer (1)")
        ver("Créditos Andinos")
        assertFalse(app.hay("Inversiones Sol"))
        captura("sa_panel")
        app.onNodeWithContentDescription("Cerrar sesión").performClick()
        esperarTexto("Ingresar")
        assertEquals("", SessionManager(contexto).token)
    }
}
