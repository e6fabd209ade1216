/*
 * Covers signing in: with user and password, with a wrong password, with Google for an existing
 * account, and through Google registration of a new business. GoogleDePrueba shadows the Google
 * sign-in. Each Google test sets the CUENTA system property to the address before tapping the
 * button. The checks then read the session store, AuthManager and the server's usuarios and
 * empresas lists.
 */
package com.daltedex.app

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.core.AuthManager
import com.daltedex.app.session.SessionManager
import com.daltedex.stub.GoogleDePrueba
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [GoogleDePrueba::class])
class EntrarTest : PruebaApp() {

    /**
     * Returns null when no user has that email. Users without an email field are skipped through
     * the safe call.
     */
    private fun usuarioConCorreo(email: String) =
        servidor.lista("usuarios").map { it.asJsonObject }.firstOrNull { it.get("email")?.asString == email }

    private fun entrarConGoogle(email: String) {
        // The property is set before the tap, so the address is already in place when sign-in
        // runs.
        System.setProperty(GoogleDePrueba.CUENTA, email)
        esperarTexto("Continuar con Google")
        tocar("Continuar con Google")
    }

    private fun llenarRegistro(negocio: String, dni: String) {
        esperarTexto("Crear cuenta")
        // The registration form must announce the 15-day trial of the Básico plan.
        assertTrue(app.hay("Prueba gratis de 15 días · plan Básico"))
        listOf("Nombre de tu negocio" to negocio, "DNI" to dni, "Celular" to "987654321").forEach { (campo, valor) ->
            app.onNodeWithText(campo).performScrollTo().performTextInput(valor)
        }
        // onNode requires exactly one toggleable node on screen. It is ticked before the form is
        // submitted.
        app.onNode(isToggleable()).performScrollTo().performClick()
        app.onNodeWithText("Crear cuenta").performScrollTo().performClick()
    }

    @Test
    fun entraConUsuarioYClaveYLaBienvenidaLlevaAlInicioDeSuRol() {
        entrar("cobrador", "cobra123")
        enLaBienvenida("Carlos Ramos")
        assertTrue(app.hay("Inversiones Sol") && app.hay("Preparando tu ruta de hoy"))
        // A collector's first screen after the welcome must be ruta.
        assertEquals("ruta", AuthManager(contexto).destinoInicial())
        captura("bienvenida")
    }

    @Test
    fun sinUsuarioOConClaveErradaNoEntra() {
        esperarTexto("Ingresar")
        tocar("Ingresar")
        // Tapping Ingresar with nothing typed must ask for the user.
        esperarTexto("Ingrese el usuario")
        entrar("admin", "otra")
        esperarTexto("Usuario o contraseña incorrectos.")
        // After a wrong password, no session may be stored.
        assertFalse(SessionManager(contexto).isLogged())
    }

    @Test
    fun entraConGoogleConUnaCuentaQueYaExiste() {
        entrarConGoogle("ana.admin@gmail.com")
        enLaBienvenida("Ana Quispe")
        assertTrue(app.hay("Inversiones Sol") && app.hay("Preparando tu panel"))
        assertEquals("admin", SessionManager(contexto).usuario)
    }

    @Test
    fun registraUnNegocioNuevoConGoogleYEntra() {
        entrarConGoogle("nuevo.negocio@gmail.com")
        llenarRegistro("Bodega Rosa", "45678912")
        enLaBienvenida("Rosa Mamani")
        assertTrue(app.hay("Bodega Rosa"))
        val nuevo = usuarioConCorreo("nuevo.negocio@gmail.com")!!
        assertEquals("45678912", nuevo.get("dni").asString)
        assertEquals("Bodega Rosa", servidor.porId("empresas", nuevo.get("empresa_id").asInt)!!.get("nombre").asString)
        // The session must hold the id of the newly created user.
        assertEquals(nuevo.get("id").asInt, SessionManager(contexto).userId)
        captura("registro_google")
    }

    @Test
    fun elRegistroConGooglePideUnDniDeOchoDigitos() {
        entrarConGoogle("nuevo.negocio@gmail.com")
        // Seven digits is one short of the eight the form requires, so no user is created.
        llenarRegistro("Bodega Rosa", "4567891")
        esperarTexto("El DNI debe tener 8 dígitos.")
        assertEquals(null, usuarioConCorreo("nuevo.negocio@gmail.com"))
    }
}
