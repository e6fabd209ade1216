/*
 * Exercises the cobrador's profile under Más. It covers changing the password and logging in with
 * the new one, rejecting a wrong current password with the server's message, uploading a profile
 * photo, and following the profile's links to other screens. alPerfil logs in and opens the tab.
 * cambiarClave fills the three password fields and then presses the button. The tests check user
 * 3's record on the test server.
 */
package com.daltedex.app.ruta

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.daltedex.app.hay
import com.daltedex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class PerfilTest : PruebaRuta() {

    /**
     * Finds an editable field by its label and scrolls to it before typing, so fields below the
     * visible area can be reached.
     */
    private fun escribirVisible(etiqueta: String, valor: String) =
        app.onNode(hasSetTextAction() and hasText(etiqueta)).performScrollTo().performTextInput(valor)

    private fun alPerfil() {
        entrar("cobrador", "cobra123")
        esperarTexto("Hoy te toca cobrar")
        tocar("Más")
        esperarTexto("Carlos Ramos")
    }

    private fun cambiarClave(actual: String, nueva: String) {
        escribirVisible("Contraseña actual", actual)
        escribirVisible("Nueva contraseña", nueva)
        escribirVisible("Repite la nueva", nueva)
        // The text appears more than once; the second match is the one clicked.
        app.onAllNodesWithText("Cambiar contraseña")[1].performScrollTo().performClick()
    }

    @Test
    fun cambiaLaClaveSaleYEntraConLaNueva() {
        alPerfil()
        cambiarClave("cobra123", "nueva456")
        esperarTexto("Listo: tu contraseña se cambió.")
        // User 3 is the logged cobrador; its stored clave must now be the new one.
        assertEquals("nueva456", servidor.porId("usuarios", 3)!!.str("clave"))
        // El mensaje tapa el pie de la pantalla hasta que se va.
        app.waitUntil(10_000) { !app.hay("Listo: tu contraseña se cambió.") }
        app.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        // Logging in with the old password must now fail.
        entrar("cobrador", "cobra123")
        esperarTexto("Usuario o contraseña incorrectos.")
        // Only the password field is replaced; the user name from the failed attempt stays in
        // place.
        app.onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement("nueva456")
        tocar("Ingresar")
        esperarTexto("Hoy te toca cobrar")
    }

    @Test
    fun cambiaLaFotoYAbreLiquidacionHistorialYMapa() {
        alPerfil()
        tocar("Elegir de la galería")
        // Encodes a 40 by 30 bitmap as PNG in memory, to hand to the picker as foto.png.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        responderSelector("foto.png", png.toByteArray())
        esperarTexto("Foto de perfil actualizada.")
        // The uploaded file's path starts with the user's id, 3.
        assertTrue(servidor.porId("usuarios", 3)!!.str("foto")!!.startsWith("uploads/perfil/3-"))
        assertTrue(app.onAllNodesWithContentDescription("Foto de perfil").fetchSemanticsNodes().isNotEmpty())
        captura("perfil-foto")
        // Each pair is a link and a text its target screen shows; after each visit, Back must
        // return to the profile, recognised by Carlos Ramos.
        listOf("Mi liquidación" to "Liquidación", "Historial de cobros" to "A quién le has cobrado", "Mapa de clientes" to "ubicado")
            .forEach { (enlace, pantalla) ->
                app.onNodeWithText(enlace).performScrollTo().performClick()
                esperarTexto(pantalla, substring = true)
                Espresso.pressBack()
                esperarTexto("Carlos Ramos")
            }
    }

    @Test
    fun conLaClaveActualEquivocadaSeVeElMensajeDelServidor() {
        alPerfil()
        cambiarClave("otra999", "nueva456")
        esperarTexto("Tu contraseña actual no es esa.")
        // The failed change leaves the stored clave as it was.
        assertEquals("cobra123", servidor.porId("usuarios", 3)!!.get("clave").asString)
        captura("perfil")
    }
}
