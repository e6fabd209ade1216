package com.daltedex.app.ruta

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class PerfilTest : PruebaRuta() {

    private fun escribirVisible(etiqueta: String, valor: String) =
        app.onNode(hasSetTextAction() and hasText(etiqueta)).performScrollTo().performTextInput(valor)

    @Test
    fun conLaClaveActualEquivocadaSeVeElMensajeDelServidor() {
        entrar("cobrador", "cobra123")
        esperarTexto("Hoy te toca cobrar")
        tocar("Más")
        esperarTexto("Carlos Ramos")
        escribirVisible("Contraseña actual", "otra999")
        escribirVisible("Nueva contraseña", "nueva456")
        escribirVisible("Repite la nueva", "nueva456")
        app.onAllNodesWithText("Cambiar contraseña")[1].performScrollTo().performClick()
        esperarTexto("Tu contraseña actual no es esa.")
        assertEquals("cobra123", servidor.porId("usuarios", 3)!!.get("clave").asString)
        captura("perfil")
    }
}
