/*
 * Tests the office's Morosos screen. It covers the morosos and cuotas vencidas tabs with their
 * range and name filters and paging, opening a loan, the WhatsApp reminder, and creating and
 * voiding a payment offer. The WhatsApp check reads the activity start Robolectric recorded
 * instead of launching anything.
 */
package com.daltedex.app.solicitudes

import android.content.Intent
import com.daltedex.app.PruebaApp
import com.daltedex.app.hay
import com.daltedex.app.prestamos.entrarAlAcceso
import com.daltedex.app.prestamos.irATexto
import com.daltedex.app.prestamos.tocarPrimero
import com.daltedex.app.prestamos.verAviso
import com.daltedex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Cobranza: morosos y cuotas vencidas con sus filtros y páginas; aviso por WhatsApp y oferta de pago. */
class MorososTest : PruebaApp() {

    @Test
    fun pestanasFiltrosPaginasYAbrirUnPrestamo() {
        entrarAlAcceso("Morosos")
        esperarTexto("Pedro Torres")
        captura("morosos")
        tocar("Cuotas vencidas")
        esperarTexto("7 cuotas · S/ 365.00 · 2 clientes")
        irATexto("Página 1 de 2")
        tocar("Más")
        Thread.sleep(1000)
        app.waitForIdle()
        irATexto("Página 2 de 2")
        // No cuota falls in the 8 to 30 day range, and 1 to 7 days brings back all seven.
        tocar("8 a 30 días")
        esperarTexto("No hay cuotas vencidas en este tramo.")
        tocar("1 a 7 días")
        esperarTexto("7 cuotas", substring = true)
        tocar("Morosos")
        tocar("Ana Quispe")
        esperarTexto("No hay clientes con cuotas vencidas.")
        tocar("Todos")
        esperarTexto("Pedro Torres")

        tocarPrimero("Pedro Torres")
        esperarTexto("Préstamo N.°", substring = true)
    }

    @Test
    fun avisaPorWhatsAppYCreaYAnulaUnaOferta() {
        entrarAlAcceso("Morosos")
        esperarTexto("Pedro Torres")
        tocarPrimero("Avisar por WhatsApp")
        // Waits until an activity start has been recorded; nextStartedActivity then takes it off
        // the queue.
        app.waitUntil(10_000) { shadowOf(app.activity.application).peekNextStartedActivity() != null }
        val whatsapp = shadowOf(app.activity.application).nextStartedActivity
        // The reminder opens a wa.me link whose text parameter carries the message.
        assertEquals(Intent.ACTION_VIEW to "wa.me", whatsapp.action to whatsapp.data!!.host)
        assertTrue(whatsapp.data!!.getQueryParameter("text")!!.contains("su préstamo"))
        // The reminder is also logged as one avisos_cobranza record.
        assertEquals(1, servidor.lista("avisos_cobranza").size())

        tocarPrimero("Oferta")
        esperarTexto("Oferta de pago")
        tocar("Guardar oferta")
        verAviso("Oferta guardada.")
        esperarTexto("Oferta: paga", substring = true)
        val oferta = servidor.lista("ofertas").last().asJsonObject
        assertEquals("activa", oferta.str("estado"))
        tocar("Anular oferta")
        verAviso("Oferta anulada.")
        // oferta is the object read before the offer was voided, so this sees the change only
        // because the record is updated in place.
        assertEquals("anulada", oferta.str("estado"))
        assertFalse(app.hay("Oferta: paga", substring = true))
    }
}
