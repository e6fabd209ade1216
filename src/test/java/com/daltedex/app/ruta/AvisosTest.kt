/*
 * Tests, as the cobrador, the dialog for sending an aviso. abrirAvisos logs in, opens the Avisos
 * screen and then the send dialog. One test fills in a type and a description and checks the new
 * incidencia the test server stored. The other checks that a blank description keeps the send
 * button disabled and the server list unchanged.
 */
package com.daltedex.app.ruta

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.app.hay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** En la ventana de w360dp-h780dp de Robolectric el diálogo del aviso nunca deja a Compose quieto. */
@Config(qualifiers = "w320dp-h470dp")
class AvisosTest : PruebaRuta() {

    /**
     * The Avisos button shows a count after the parenthesis, so it is matched by substring and
     * scrolled into view in this small window before the click.
     */
    private fun abrirAvisos() {
        entrar("cobrador", "cobra123")
        esperarTexto("Avisos (", substring = true)
        app.onNode(hasText("Avisos (", substring = true)).performScrollTo().performClick()
        esperarTexto("sin responder", substring = true)
        tocar("Enviar un aviso")
    }

    @Test
    fun reportaUnaIncidenciaConTipoYDescripcion() {
        abrirAvisos()
        // Only a node inside the dialog counts, so a node with the same text elsewhere on screen
        // is not clicked.
        app.onNode(hasText("El teléfono no contesta") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        escribir("Cuéntale que pasó", "El número de Lucía está apagado.")
        tocar("Enviar aviso")
        esperarTexto("Aviso enviado. Lo verá el administrador.")
        // Polls for up to ten seconds, letting Compose settle on each try, until the newest stored
        // incidencia has tipo telefono.
        app.waitUntil(10_000) { app.waitForIdle(); servidor.lista("incidencias").last().asJsonObject.get("tipo")?.asString == "telefono" }
        esperarTexto("El número de Lucía está apagado.")
        val nueva = servidor.lista("incidencias").last().asJsonObject
        assertEquals("telefono", nueva.get("tipo").asString)
        assertEquals(3, nueva.get("cobrador_id").asInt)
        captura("avisos")
    }

    @Test
    fun unAvisoSinDescripcionNoSeEnvia() {
        abrirAvisos()
        escribir("Cuéntale que pasó", "   ")
        app.onNodeWithText("Enviar aviso").assertIsNotEnabled()
        // Four is the count the list already held, so nothing was added.
        assertEquals(4, servidor.lista("incidencias").size())
    }
}
