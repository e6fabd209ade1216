/*
 * Tests the cobrador's daily route against the test server, using PruebaRuta's helpers to cut and
 * restore connectivity. entrarALaRuta logs in and waits for the route. buscar types into the
 * route's search field. abrirCobro opens the payment sheet for the first client shown. The tests
 * cover totals and search, a Plin charge, rejecting empty or zero amounts, a cobro queued offline
 * and then sent or discarded when the signal returns, reordering the route, requesting a caja, and
 * logging out.
 */
package com.daltedex.app.ruta

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.daltedex.app.hay
import com.daltedex.app.session.SessionManager
import com.daltedex.stub.aplicarPago
import com.daltedex.stub.hoy
import com.daltedex.stub.saldo
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RutaTest : PruebaRuta() {

    private fun entrarALaRuta() {
        entrar("cobrador", "cobra123")
        esperarTexto("Hoy te toca cobrar")
    }

    /**
     * Scrolls the list to the Ordenar ruta item first, so the search field is on screen before
     * typing.
     */
    private fun buscar(texto: String) {
        verEnLista("Ordenar ruta")
        app.onNode(hasSetTextAction() and hasText("Buscar cliente", substring = true)).performTextInput(texto)
    }

    /** Abre la hoja de cobro del cliente buscado por su nombre. */
    private fun abrirCobro(cliente: String?) {
        // With null nothing is searched, and the first Cobrar in route order is used.
        cliente?.let { buscar(it) }
        verEnLista("Cobrar")
        app.onAllNodesWithText("Cobrar")[0].performClick()
        esperarTexto("¿Cómo paga?")
    }

    @Test
    fun veLaRutaDeHoyBuscaYSinConexionMuestraLaGuardada() {
        entrarALaRuta()
        assertTrue(app.hay("Bienvenido, Carlos"))
        assertTrue(app.hay("S/ 603.00"))
        assertTrue(app.hay("5 clientes · 5 cuotas"))
        verEnLista("María Condori")
        buscar("pedro")
        verEnLista("Pedro Torres")
        assertTrue(app.hay("S/ 280.00"))
        assertFalse(app.hay("María Condori"))
        captura("ruta-busqueda")

        // Sin señal: el servidor deja de responder.
        servidor.detener()
        // The refresh fails against the stopped server; the screen reports Sin conexión and keeps
        // the route it had loaded.
        jalarParaActualizar()
        esperarTexto("Sin conexión")
        verEnLista("Pedro Torres")
        captura("ruta-sin-conexion")
    }

    @Test
    fun cobraConPlinYCambianElSaldoYElTotalDelDia() {
        entrarALaRuta()
        abrirCobro("Jorge")
        // Jorge's amount field starts at 250.00 and is set to 125, half of it.
        app.onNode(hasSetTextAction() and hasText("250.00")).performTextReplacement("125")
        tocarEnHoja("Plin")
        escribir("Referencia", "778899")
        captura("hoja-cobro")
        tocarEnHoja("Cobrar S/ 125.00")
        // The loan balance drops to 750.00 after the 125.00 payment.
        esperarTexto("Saldo S/ 750.00")
        esperarTexto("Cobrado hoy S/ 125.00")
        // The day's route total falls from 603.00 to 478.00, that is 603 minus 125.
        assertTrue(app.hay("S/ 478.00"))
        val pago = pagosDe(4).last()
        assertEquals(125.0, pago.get("monto").asDouble, 0.0)
        assertEquals("plin", pago.get("metodo").asString)
        assertEquals("778899", pago.get("referencia").asString)
        // The payment is tagged with the logged cobrador, id 3.
        assertEquals(3, pago.get("cobrador_id").asInt)
    }

    @Test
    fun unMontoVacioOCeroNoSeCobra() {
        entrarALaRuta()
        abrirCobro(null)
        app.onNode(hasSetTextAction() and hasText("25.00")).performTextReplacement("")
        // After clearing, the amount field keeps focus, so it is fetched by focus to type into it
        // again.
        val monto = app.onNode(hasSetTextAction() and isFocused())
        // With no amount, the button reads Escribe el monto and is disabled; a zero keeps it that
        // way.
        app.onNodeWithText("Escribe el monto").assertIsNotEnabled()
        monto.performTextReplacement("0")
        app.onNodeWithText("Escribe el monto").assertIsNotEnabled()
        // Loan 1 still has its nine payments, so none was added.
        assertEquals(9, pagosDe(1).size)
    }

    @Test
    fun sinSenalElCobroQuedaPendienteYSeEnviaAlVolverLaSenal() {
        entrarALaRuta()
        // Points the app at an unreachable address and drops the active network before charging.
        conInternet(false)
        abrirCobro("Lucía")
        tocarEnHoja("Cobrar S/ 18.00")
        esperarTexto("Pendiente de envío", substring = true)
        assertTrue(app.hay("Lucía Flores · S/ 18.00"))
        verEnLista("Enviar ahora")
        // Sending by hand while offline fails and leaves the cobro queued, so loan 3 keeps its
        // four payments.
        tocar("Enviar ahora")
        esperarTexto("Todavía no hay internet. Se enviarán solos al volver la señal.")
        assertEquals(4, pagosDe(3).size)
        captura("cobro-pendiente")

        // Calls onAvailable on the registered callbacks, which makes the queue send by itself.
        vuelveLaSenal()
        app.waitUntil(10_000) { pagosDe(3).size == 5 }
        esperarTexto("Cobrado hoy S/ 18.00")
        assertFalse(app.hay("Pendiente de envío", substring = true))
        // The stored payment carries a non-blank cobro_uid taken from the queued cobro.
        assertTrue(pagosDe(3).last().get("cobro_uid").asString.isNotBlank())
    }

    @Test
    fun unCobroPendienteQueElServidorRechazaSeMuestraYSeDescarta() {
        entrarALaRuta()
        conInternet(false)
        abrirCobro("María")
        tocarEnHoja("Cobrar S/ 30.00")
        esperarTexto("Pendiente de envío", substring = true)
        // Mientras tanto la oficina cobró todo el préstamo: el cobro guardado ya no cabe en el saldo.
        servidor.aplicarPago(5, servidor.saldo(5), "efectivo", null, 2)
        vuelveLaSenal()
        esperarTexto("Rechazado: El monto supera el saldo del préstamo.")
        captura("cobro-rechazado")
        tocar("Descartar")
        app.waitUntil(5_000) { !app.hay("Rechazado", substring = true) }
        // Loan 5 has only the office's payment, made by cobrador 2; the rejected cobro was never
        // stored.
        assertEquals(listOf(2), pagosDe(5).map { it.get("cobrador_id").asInt })
    }

    @Test
    fun reordenaLaRutaYLaEncuentraEnElNuevoOrden() {
        entrarALaRuta()
        verEnLista("Ordenar ruta")
        tocar("Ordenar ruta")
        // María starts fifth of the five clients, so four moves up put her first.
        repeat(4) {
            app.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Subir María Condori"))
            app.onNodeWithContentDescription("Subir María Condori").performClick()
        }
        tocar("Guardar orden")
        esperarTexto("Orden de ruta guardado.")
        // The saved order puts client 5 first and pushes client 1 to second.
        assertEquals(1, servidor.porId("clientes", 5)!!.get("orden").asInt)
        assertEquals(2, servidor.porId("clientes", 1)!!.get("orden").asInt)
        // Recargada la ruta, María va primero: su flecha para subir no hace nada.
        jalarParaActualizar()
        // Waits until the refreshed list shows María above Rosa Huamán.
        app.waitUntil(10_000) { arriba("María Condori") < arriba("Rosa Huamán") }
        verEnLista("Ordenar ruta")
        tocar("Ordenar ruta")
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Subir María Condori"))
        // At the top of the list, her up arrow is disabled.
        app.onNodeWithContentDescription("Subir María Condori").assertIsNotEnabled()
        captura("ruta-ordenada")
    }

    @Test
    fun pideLaCajaYLaVeAbiertaCuandoLaOficinaLaAbre() {
        entrarALaRuta()
        tocar("Pedir abrir caja")
        esperarTexto("Caja pedida a las", substring = true)
        // asJsonObject returns the stored object itself, so later changes to pedido alter the
        // server's record.
        val pedido = servidor.lista("incidencias").map { it.asJsonObject }.last()
        assertEquals("abrir_caja", pedido.get("tipo").asString)
        // A new caja request is stored as open.
        assertEquals("abierta", pedido.get("estado").asString)
        captura("caja-pedida")

        // La oficina abre la caja (su pantalla es otra) y cierra el pedido.
        servidor.lista("cajas").add(JsonObject().apply {
            addProperty("id", servidor.nuevoId("cajas")); addProperty("empresa_id", 1); addProperty("usuario_id", 3)
            addProperty("tipo", "cobrador"); addProperty("dia", hoy()); addProperty("estado", "abierta"); addProperty("base", 100.0)
        })
        pedido.addProperty("estado", "resuelta")
        // Moves the Compose test clock 16 seconds ahead, so time-driven work in the screen runs
        // without a real wait.
        app.mainClock.advanceTimeBy(16_000)
        app.waitUntil(10_000) { !app.hay("Caja pedida a las", substring = true) }
        assertFalse(app.hay("Pedir abrir caja"))
    }

    @Test
    fun saleDeLaApp() {
        entrarALaRuta()
        app.onNodeWithContentDescription("Salir").performClick()
        esperarTexto("Ingresar")
        // The stored session is gone after leaving.
        assertFalse(SessionManager(contexto).isLogged())
    }
}
