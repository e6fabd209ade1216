/*
 * Runs the office administrator's screens end to end against the test server from PruebaApp: the
 * dashboard, the client list and its search, client creation with a DNI lookup and three photos,
 * editing and deleting, and the loan list by state. Each test acts through the Compose tree and
 * then reads the server's stored lists, so the screen and the data must agree. irAClientes logs
 * in, so it has to come first in the client tests.
 */
package com.daltedex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.daltedex.stub.int
import com.daltedex.stub.str
import com.daltedex.stub.vencido
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** El administrador de la oficina: su panel, los clientes y los préstamos. */
class OficinaClientesTest : PruebaApp() {

    /**
     * Reads the stored client straight from the server's "clientes" list, so null after a deletion
     * proves the row is gone, not just hidden.
     */
    private fun cliente(dni: String) = servidor.lista("clientes").map { it.asJsonObject }.firstOrNull { it.str("dni") == dni }

    /** Responde a la cámara como ella: escribe la foto en la URI que le pasaron y devuelve OK. */
    private fun tomarFoto(boton: String) {
        tocarEnHoja(boton)
        app.waitForIdle()
        // No camera runs under Robolectric; the pending request is taken from the shadow activity
        // and must be an image-capture intent.
        val pedido = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.action)
        val uri = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The 2048 bytes written here reach the stored photo name: crearUnClienteConSuDniYSusFotos
        // expects each photo field to contain its own name followed by "-2048-".
        contexto.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(2048) { i -> i.toByte() }) }
        // The result carries an empty Intent because the image travels through the output URI, not
        // through the result data.
        shadowOf(app.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent())
        app.waitForIdle()
    }

    /** La administradora entra y toca la pestaña "Clientes". */
    private fun irAClientes() {
        entrar("admin", "admin123")
        esperarTexto("Mi dinero", substring = true)
        tocar("Clientes")
        esperarTexto("Rosa Huamán")
    }

    @Test
    fun elPanelMuestraLoCalculadoAbreSusPantallasYCierraSesion() {
        entrar("admin", "admin123")
        esperarTexto("Mi dinero", substring = true)
        val activos = servidor.lista("prestamos").map { it.asJsonObject }.filter { it.str("estado") == "activo" }
        // A loan counts as late only when servidor.vencido for its id is above 0.0049, and the
        // panel must show that same count.
        val atrasados = activos.count { servidor.vencido(it.int("id")) > 0.0049 }
        assertTrue(app.hay("Atrasados ($atrasados)", substring = true))
        assertTrue(app.hay("Reportes") && app.hay("Usuarios") && app.hay("Cuotas"))
        captura("panel")

        tocarEnHoja("con préstamo")
        esperarTexto("Clientes activos")
        app.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Mi dinero", substring = true)

        app.onNodeWithContentDescription("Cerrar sesión").performClick()
        tocar("Salir")
        esperarTexto("Ingresar")
    }

    @Test
    fun losClientesTodosYActivosSeBuscanPorNombreDniOTelefono() {
        irAClientes()
        // The seed has seven clients; the three searches below go by a DNI fragment, a phone
        // fragment and an upper-case surname, and each must hide the previous match.
        assertTrue(app.hay("7 clientes"))
        escribir("Buscar por nombre, DNI o teléfono", "41234")
        esperarTexto("Pedro Torres")
        assertFalse(app.hay("Rosa Huamán"))
        // The field is found by its current text to clear it; once empty, it is found again by its
        // placeholder label.
        app.onNodeWithText("41234").performTextClearance()
        app.onNodeWithText("Buscar por nombre, DNI o teléfono").performTextInput("965432")
        esperarTexto("Lucía Flores")
        assertFalse(app.hay("Pedro Torres"))
        app.onNodeWithText("965432").performTextClearance()
        app.onNodeWithText("Buscar por nombre, DNI o teléfono").performTextInput("CONDORI")
        esperarTexto("María Condori")
        assertFalse(app.hay("Lucía Flores"))

        tocar("Panel")
        tocarEnHoja("con préstamo")
        esperarTexto("Clientes activos")
        // Only six clients have an active loan, and Elena Rojas is the one left out.
        esperarTexto("6 clientes")
        assertFalse(app.hay("Elena Rojas"))
    }

    @Test
    fun unDniQueNoTieneOchoDigitosSeRechazaSinConsultar() {
        irAClientes()
        // The two leading spaces are part of the exact text, so this reaches the button and not
        // the "Nuevo cliente" title awaited next.
        tocar("  Nuevo cliente")
        esperarTexto("Nuevo cliente")
        escribir("DNI", "4789012")
        tocar("Buscar")
        esperarTexto("El DNI debe tener 8 dígitos.")
        // A seven-digit DNI must be rejected before any lookup, so no "No se encontró" message may
        // appear.
        assertFalse(app.hay("No se encontró", substring = true))
    }

    @Test
    fun crearUnClienteConSuDniYSusFotos() {
        irAClientes()
        tocar("  Nuevo cliente")
        esperarTexto("Nuevo cliente")
        escribir("DNI", "47890123")
        tocar("Buscar")
        esperarTexto("Carmen Rosa")
        assertTrue(app.hay("Vargas") && app.hay("Llosa"))
        app.onNodeWithText("Teléfono").performTextInput("912345678")
        tomarFoto("Cliente")
        tomarFoto("DNI anverso")
        tomarFoto("DNI reverso")
        tocarEnHoja("Guardar cliente")
        esperarTexto("Cliente registrado")
        tocar("Listo")
        escribir("Buscar por nombre, DNI o teléfono", "Carmen")
        esperarTexto("Carmen Rosa Vargas Llosa")
        val nuevo = cliente("47890123")!!
        assertEquals("912345678", nuevo.str("telefono"))
        listOf("foto", "foto_dni", "foto_dni_reverso").forEach { assertTrue(it, nuevo.str(it).orEmpty().contains("$it-2048-")) }
    }

    @Test
    fun editarUnClienteYEliminarOtro() {
        irAClientes()
        tocar("Rosa Huamán")
        esperarTexto("Editar cliente")
        esperarTexto("987654321")
        app.onNodeWithText("987654321").performTextClearance()
        app.onNodeWithText("Teléfono").performTextInput("999888777")
        tocarEnHoja("Guardar cliente")
        esperarTexto("Cliente actualizado.")
        tocar("Listo")
        esperarTexto("Rosa Huamán")
        assertEquals("999888777", cliente("40123456")!!.str("telefono"))

        escribir("Buscar por nombre, DNI o teléfono", "Elena")
        tocar("Elena Rojas")
        esperarTexto("Eliminar cliente")
        tocarEnHoja("Eliminar cliente")
        tocar("Eliminar")
        esperarTexto("Cliente eliminado.")
        tocar("Listo")
        // Deleting Elena Rojas takes the count from seven to six, and her DNI 46789012 must no
        // longer be in the server list.
        esperarTexto("6 clientes")
        assertNull(cliente("46789012"))
    }

    @Test
    fun losPrestamosPorEstadoYBusquedaAbrenUnoYEmpiezanOtro() {
        entrar("admin", "admin123")
        esperarTexto("Mi dinero", substring = true)
        tocarEnHoja("activos")
        esperarTexto("7 préstamos")
        tocarEnHoja("Pagados")
        esperarTexto("No hay préstamos que mostrar.")
        // The third stored loan is cancelled directly in server state while the app is open; the
        // next filter change reloads, giving seven in all, one cancelled (Lucía Flores) and six
        // active.
        servidor.lista("prestamos")[2].asJsonObject.addProperty("estado", "cancelado")
        tocarEnHoja("Todos")
        esperarTexto("7 préstamos")
        tocarEnHoja("Cancelados")
        esperarTexto("1 préstamo")
        assertTrue(app.hay("Lucía Flores"))
        tocarEnHoja("Activos")
        esperarTexto("6 préstamos")
        escribir("Buscar por cliente o número", "pedro")
        esperarTexto("P-0002", substring = true)
        assertFalse(app.hay("Rosa Huamán"))
        tocar("Pedro Torres")
        esperarTexto("Préstamo N.° P-0002", substring = true)
        // The back press goes through the dispatcher on the UI thread, leaving the loan detail for
        // the list that holds the new-loan button.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        tocar("  Nuevo préstamo")
        esperarTexto("Simular", substring = true)
    }
}
