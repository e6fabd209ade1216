/*
 * Tests how the office resolves credit requests on the test server. One test approves request 1
 * for a smaller amount and creates the loan from it. The other rejects an added request, which
 * first demands a reason, and then voids an approved one. Each step checks the screen's notice and
 * then the stored request through estado and porId.
 */
package com.daltedex.app.solicitudes

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.PruebaApp
import com.daltedex.app.prestamos.entrarAlAcceso
import com.daltedex.app.prestamos.tocarPrimero
import com.daltedex.app.prestamos.verAviso
import com.daltedex.stub.int
import com.daltedex.stub.num
import com.daltedex.stub.str
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

/** La oficina resuelve solicitudes: aprueba con otras condiciones y presta desde ella, rechaza y anula. */
class SolicitudDetalleTest : PruebaApp() {

    /**
     * Reads the stored estado of a request by its id.
     */
    private fun estado(id: Int) = servidor.porId("solicitudes", id)!!.str("estado")

    @Test
    fun apruebaYPrestaDesdeLaSolicitud() {
        entrarAlAcceso("Solicitudes")
        esperarTexto("Lucía Flores")
        tocar("Lucía Flores")
        esperarTexto("Monto aprobado")
        // The amount field shows the requested 400.00; it is cleared here, and 350 is then typed
        // into the field found by its label.
        app.onNodeWithText("400.00").performScrollTo().performTextClearance()
        app.onNodeWithText("Monto aprobado").performTextInput("350")
        tocarEnHoja("Aprobar")
        verAviso("Solicitud aprobada.")
        assertEquals("aprobada", estado(1))
        // The stored approved amount is the edited 350, not the requested 400.
        assertEquals(350.0, servidor.porId("solicitudes", 1)!!.num("monto_aprobado"), 0.001)

        // El formulario de préstamo llega con los datos aprobados.
        tocarEnHoja("Crear el préstamo")
        esperarTexto("Nuevo préstamo")
        // The loan form arrives with the approved 350.00 already filled in.
        esperarTexto("350.00")
        tocarEnHoja("Registrar préstamo")
        esperarTexto("Préstamo registrado")
        val prestamo = servidor.lista("prestamos").last().asJsonObject
        // Client 3 is Lucía Flores, whose request this is.
        assertEquals(3, prestamo.int("cliente_id"))
        assertEquals(350.0, prestamo.num("capital"), 0.001)
        // The request is now linked to the new loan and marked desembolsada.
        assertEquals(prestamo.int("id"), servidor.porId("solicitudes", 1)!!.int("prestamo_id"))
        assertEquals("desembolsada", estado(1))
    }

    @Test
    fun rechazaConComentarioYAnula() {
        // Adds a pending request 5 for client 4 straight into the server's list before logging in,
        // so the screen loads it.
        servidor.lista("solicitudes").add(JsonParser.parseString(
            """{"id": 5, "empresa_id": 1, "cliente_id": 4, "usuario_id": 3, "monto_solicitado": 300.0, "modalidad": "semanal",
               "num_cuotas": 8, "tasa": null, "estado": "pendiente", "creado_en": "2025-01-01"}"""))
        entrarAlAcceso("Solicitudes")
        esperarTexto("Jorge Salazar")
        tocar("Jorge Salazar")
        esperarTexto("Comentario")
        tocarEnHoja("Rechazar")
        // Rejecting without a comment is refused with this notice.
        verAviso("Escribe el motivo del rechazo.")
        app.onNodeWithText("Comentario").performScrollTo().performTextInput("Tiene cuotas atrasadas")
        tocarEnHoja("Rechazar")
        verAviso("Solicitud rechazada.")
        assertEquals("rechazada", estado(5))
        assertEquals("Tiene cuotas atrasadas", servidor.porId("solicitudes", 5)!!.str("comentario"))

        // Una aprobada sin préstamo todavía se puede anular: se busca en la lista.
        app.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Solicitudes de crédito")
        tocarPrimero("Aprobada")
        esperarTexto("María Condori")
        tocar("María Condori")
        esperarTexto("Anular solicitud")
        tocarEnHoja("Anular solicitud")
        esperarTexto("¿Anular la solicitud?")
        // The last node reading exactly Anular is taken as the dialog's confirm button.
        app.onAllNodesWithText("Anular").onLast().performClick()
        verAviso("Solicitud anulada.")
        // Request 2 is the approved one for María Condori.
        assertEquals("anulada", estado(2))
    }
}
