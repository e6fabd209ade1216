/*
 * Checks the cobrador's Historial de cobros screen: switching the range, searching by name, and
 * the three actions on a receipt. ImpresoraDePrueba stands in for PrintManager.print through
 * Robolectric's shadow mechanism, so a print request lands in a shared list. The test clears that
 * list first. It then verifies the PDF written to the cache, the view and share intents, and the
 * print job's name.
 */
package com.daltedex.app.ruta

import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.hay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** Robolectric no trae servicio de impresión: se anota el trabajo que la app manda a imprimir. */
@Implements(PrintManager::class)
class ImpresoraDePrueba {
    /**
     * Runs in place of PrintManager.print: it records the job name and returns null, so no print
     * job is started.
     */
    @Implementation
    fun print(nombre: String, adaptador: PrintDocumentAdapter, atributos: PrintAttributes?): PrintJob? {
        trabajos += nombre
        return null
    }

    /**
     * Lives in the companion, so it outlasts a single test; each test that reads it must clear it
     * first.
     */
    companion object { val trabajos = mutableListOf<String>() }
}

@Config(shadows = [ImpresoraDePrueba::class])
class HistorialTest : PruebaRuta() {

    @Test
    fun veLosDiasBuscaYAbreCompartEImprimeElComprobante() {
        ImpresoraDePrueba.trabajos.clear()
        entrar("cobrador", "cobra123")
        esperarTexto("Hoy te toca cobrar")
        tocar("Más")
        esperarTexto("Carlos Ramos")
        app.onNode(hasText("Historial de cobros")).performScrollTo().performClick()
        esperarTexto("A quién le has cobrado")
        esperarTexto("Ayer")
        // Ayer shows 222.00 over 10 cobros to 2 clients.
        assertTrue(app.hay("S/ 222.00") && app.hay("10 cobros · 2 clientes") && app.hay("S/ 43.00"))

        tocar("30 días")
        esperarTexto("19 cobros · 4 clientes")
        assertTrue(app.hay("S/ 622.00"))
        // Typing Lucía narrows the list; waiting for Rosa Huamán to disappear confirms the filter
        // took effect.
        app.onNode(hasSetTextAction()).performTextInput("Lucía")
        app.waitUntil(5_000) { !app.hay("Rosa Huamán") }
        assertTrue(app.hay("Lucía Flores") && app.hay("S/ 18.00"))
        captura("historial")

        // El primero es el cobro de ayer a Lucía (pago 18).
        app.onAllNodesWithText("Ver")[0].performClick()
        val ver = siguienteIntent()
        assertEquals(Intent.ACTION_VIEW to "application/pdf", ver.action to ver.type)
        // Reads the first four bytes of the cached file; a PDF begins with the %PDF signature.
        assertEquals("%PDF", String(File(contexto.cacheDir, "documentos/comprobante-18.pdf").readBytes().copyOf(4)))

        app.onAllNodesWithText("Enviar por WhatsApp")[0].performClick()
        val envio = siguienteIntent()
        assertEquals(Intent.ACTION_CHOOSER, envio.action)
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, envio.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        app.onAllNodesWithText("Imprimir")[0].performClick()
        // The job may arrive after the click, so the list is polled with idle waits for up to ten
        // seconds.
        app.waitUntil(10_000) { app.waitForIdle(); ImpresoraDePrueba.trabajos.isNotEmpty() }
        assertEquals(listOf("comprobante-18"), ImpresoraDePrueba.trabajos)
        // Once printing was requested, the receipt's loading message must be gone.
        assertFalse(app.hay("Bajando el comprobante...", substring = true))
    }
}
