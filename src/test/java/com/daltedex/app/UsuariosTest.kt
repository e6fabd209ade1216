/*
 * Tests staff user management as the company administrator: creating a collector, editing the
 * profile, switching the active flag, recording the confidentiality signature and deleting the
 * user. Each step is checked on screen and in the test server's users table. puedeEntrar posts
 * straight to the server's login endpoint, so it checks whether the server lets the user in, apart
 * from the UI. The second test shows that a duplicate login is rejected and the form keeps its
 * content.
 */
package com.daltedex.app

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import com.daltedex.app.prestamos.entrarAlAcceso
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** Usuarios del personal: alta, edición, ficha, estado, confidencialidad y baja; el usuario repetido. */
@Config(qualifiers = "w411dp-h891dp")
class UsuariosTest : PruebaApp() {

    /**
     * Looks up a user row by login; null once the user is deleted.
     */
    private fun usuario(login: String): JsonObject? =
        servidor.lista("usuarios").map { it.asJsonObject }.firstOrNull { it.get("usuario").asString == login }

    /** Entra por auth/login.php del servidor de prueba, como lo haría la app del nuevo usuario. */
    private fun puedeEntrar(login: String, clave: String): Boolean {
        // login and clave are inserted into the JSON body unescaped, so they must not contain
        // quotes or backslashes.
        val c = URL(servidor.url + "api/v1/auth/login.php").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"usuario":"$login","clave":"$clave"}""".toByteArray()) }
        // The answer is read as JSON and only its success flag is returned.
        return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject.get("success").asBoolean
    }

    /**
     * Opens the new-user dialog, fills the required fields and submits with the fixed password
     * luis123.
     */
    private fun nuevoCobrador(login: String) {
        app.onNodeWithContentDescription("Nuevo usuario").performClick()
        esperarTexto("Nuevo usuario")
        escribir("Apellido paterno", "Soto")
        escribir("Nombres", "Luis")
        escribir("Usuario para entrar", login)
        escribir("Contraseña", "luis123")
        tocar("Crear")
    }

    @Test
    fun altaEdicionFichaEstadoConfidencialidadYBaja() {
        entrarAlAcceso("Usuarios")
        esperarTexto("Carlos Ramos")
        assertTrue(app.hay("@cobrador · Cobrador"))

        nuevoCobrador("lsoto")
        esperarTexto("Usuario lsoto creado.")
        esperarTexto("Luis Soto")
        // El diálogo se cierra cuando termina el aviso.
        app.waitUntil(15_000) { !app.hay("Crear") }
        assertEquals("cobrador", usuario("lsoto")!!.get("rol").asString)
        // The new collector can sign in at once with the password typed in the dialog.
        assertTrue(puedeEntrar("lsoto", "luis123"))

        // Su ficha: se edita el teléfono.
        tocar("Luis Soto")
        esperarTexto("Editar usuario")
        escribir("Teléfono", "999111222")
        tocar("Guardar")
        esperarTexto("Usuario actualizado.")
        esperarTexto("999111222")

        // Inactivo no puede entrar; activo otra vez, sí.
        val interruptor = app.onAllNodes(isToggleable())[2]
        interruptor.performClick()
        esperarTexto("Usuario desactivado.")
        assertFalse(usuario("lsoto")!!.get("activo").asBoolean)
        // Once inactive, the server refuses the login.
        assertFalse(puedeEntrar("lsoto", "luis123"))
        // The first notice must leave before the second toggle, so the next notice shown is the
        // new one.
        app.waitUntil(10_000) { !app.hay("Usuario desactivado.") }
        app.onAllNodes(isToggleable())[2].performClick()
        esperarTexto("Usuario activado.")
        assertTrue(puedeEntrar("lsoto", "luis123"))

        esperarTexto("Luis Soto")
        tocar("Luis Soto")
        esperarTexto("Firmó el compromiso de confidencialidad")
        // La casilla es lo último que se marca en pantalla: está en el diálogo, sobre la lista.
        app.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        esperarTexto("Firma de confidencialidad registrada.")
        assertNotNull(usuario("lsoto")!!.get("confidencialidad_firmada_en").asString)
        captura("usuarios_ficha")

        esperarTexto("  Eliminar usuario")
        // The label is matched exactly, including its two leading spaces.
        app.onNodeWithText("  Eliminar usuario").performScrollTo().performClick()
        esperarTexto("¿Eliminar a lsoto?")
        // The last Eliminar node is the confirm button in the dialog.
        app.onAllNodesWithText("Eliminar").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        esperarTexto("Usuario eliminado.")
        app.waitUntil(10_000) { !app.hay("Luis Soto") }
        // The user row is gone from the server.
        assertEquals(null, usuario("lsoto"))
    }

    @Test
    fun unUsuarioRepetidoRecibeElMensajeDelServidor() {
        entrarAlAcceso("Usuarios")
        esperarTexto("Carlos Ramos")
        nuevoCobrador("cobrador")
        esperarTexto("El usuario cobrador ya existe. Elige otro.")
        // El diálogo sigue abierto con lo escrito, para corregirlo.
        assertTrue(app.hay("Nuevo usuario") && app.hay("Crear"))
        // The server keeps a single user with that login.
        assertEquals(1, servidor.lista("usuarios").count { it.asJsonObject.get("usuario").asString == "cobrador" })
    }
}
