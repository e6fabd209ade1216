/*
 * UI tests on a loan file opened by the office user. On an overdue loan, the WhatsApp notice
 * button must start a view intent to a wa.me link carrying the server's text and record one notice
 * on the server. A loan with nothing due yet must instead show a message and start nothing. Both
 * tests read the shadowed application to see which activity the app started.
 */
package com.daltedex.app.prestamos

import android.content.Intent
import com.daltedex.app.PruebaApp
import com.daltedex.stub.generarCuotas
import com.daltedex.stub.hoy
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** El aviso de cobranza por WhatsApp desde el expediente; a un préstamo al día no se le avisa. */
class AvisoWhatsAppTest : PruebaApp() {

    @Test
    fun mandaElMensajeDelServidorPorWhatsApp() {
        abrirPrestamoDe("Pedro Torres")
        tocar("Aviso por WhatsApp")
        // The intent only starts after the server answers, so the test waits for it before taking
        // it off the queue.
        app.waitUntil(10_000) { shadowOf(app.activity.application).peekNextStartedActivity() != null }
        val whatsapp = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsapp.action)
        assertEquals("wa.me", whatsapp.data!!.host)
        // The path of the link holds the client's phone number.
        assertEquals("/51976543210", whatsapp.data!!.path)
        val texto = whatsapp.data!!.getQueryParameter("text")!!
        // The text must greet the client and count the 7 overdue installments; texto is the
        // assertion message, so a failure shows the whole text.
        assertTrue(texto, texto.contains("Hola Pedro, su préstamo") && texto.contains("7 cuota(s)"))
        // Sending records exactly one row in avisos_cobranza.
        assertEquals(1, servidor.lista("avisos_cobranza").size())
    }

    @Test
    fun unPrestamoAlDiaMuestraSuMensaje() {
        // Un préstamo que empieza hoy: su primera cuota vence mañana.
        servidor.lista("prestamos").add(JsonObject().apply {
            // Loan 9 for client 7 and collector 3, with 10 daily installments from today.
            // generarCuotas fills its installments, the first due tomorrow, so none is overdue or
            // due today.
            addProperty("id", 9); addProperty("empresa_id", 1); addProperty("cliente_id", 7); addProperty("cobrador_id", 3)
            addProperty("capital", 200); addProperty("tasa", 20); addProperty("modalidad", "diario"); addProperty("num_cuotas", 10)
            addProperty("fecha_inicio", hoy()); addProperty("estado", "activo"); addProperty("creado", hoy())
        }.also { servidor.generarCuotas(it) })
        abrirPrestamoDe("Elena Rojas")
        tocar("Aviso por WhatsApp")
        esperarTexto("Está al día: no tiene cuotas atrasadas ni que venzan hoy.")
        // No intent may start, and no notice row may be stored.
        assertNull(shadowOf(app.activity.application).nextStartedActivity)
        assertEquals(0, servidor.lista("avisos_cobranza").size())
    }
}
