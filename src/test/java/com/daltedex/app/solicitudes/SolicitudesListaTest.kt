/*
 * Checks the Solicitudes list. It opens on pending requests with a summary of counts, and the
 * Aprobada, Rechazada and Anulada filters each show their own requests or an empty message.
 */
package com.daltedex.app.solicitudes

import com.daltedex.app.PruebaApp
import com.daltedex.app.hay
import com.daltedex.app.prestamos.entrarAlAcceso
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** La lista de solicitudes por estado; quien puede aprobar entra viendo las pendientes. */
class SolicitudesListaTest : PruebaApp() {

    @Test
    fun listaPorEstadoConLasPendientesElegidas() {
        entrarAlAcceso("Solicitudes")
        esperarTexto("1 por revisar · 2 por desembolsar")
        esperarTexto("Lucía Flores")
        assertFalse(app.hay("María Condori"))
        tocar("Aprobada")
        esperarTexto("María Condori")
        assertTrue(app.hay("Pedro Torres") && !app.hay("Lucía Flores"))
        tocarEnHoja("Rechazada")
        esperarTexto("Rosa Huamán")
        tocarEnHoja("Anulada")
        esperarTexto("No hay solicitudes en este estado.")
    }
}
