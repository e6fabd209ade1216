/*
 * Checks that the loan file writes a schedule PDF and a receipt PDF into the cache's documentos
 * folder and opens each with a view intent. It also checks that a receipt is shared through a
 * chooser that wraps a send intent. siguienteIntent takes each started intent in turn, so the
 * three taps and the reads must stay in this order.
 */
package com.daltedex.app.prestamos

import android.content.Intent
import com.daltedex.app.PruebaApp
import com.daltedex.stub.int
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** El recibo de un pago y el cronograma del préstamo en PDF: se escriben, se abren y se comparten. */
class DocumentosPrestamoTest : PruebaApp() {

    /**
     * A file counts as a PDF when its first four bytes are the PDF header.
     */
    private fun esPdf(nombre: String) = assertEquals("%PDF", String(File(contexto.cacheDir, "documentos/$nombre").readBytes().copyOf(4)))

    @Test
    fun abreYComparteElReciboYElCronograma() {
        abrirPrestamoDe("Pedro Torres")
        irATexto("Cronograma PDF")
        tocar("Cronograma PDF")
        val cronograma = siguienteIntent()
        assertEquals(Intent.ACTION_VIEW to "application/pdf", cronograma.action to cronograma.type)
        esPdf("cronograma-2.pdf")

        irATexto("Recibo")
        tocarPrimero("Recibo")
        val recibo = siguienteIntent()
        assertEquals(Intent.ACTION_VIEW, recibo.action)
        // The receipt's file name uses a payment id the test does not know in advance, so it takes
        // the first payment of loan 2 whose file now exists.
        val pago = servidor.lista("pagos").map { it.asJsonObject }.filter { it.int("prestamo_id") == 2 }
            .first { File(contexto.cacheDir, "documentos/comprobante-${it.int("id")}.pdf").exists() }
        esPdf("comprobante-${pago.int("id")}.pdf")

        tocarPrimero("Compartir")
        val compartir = siguienteIntent()
        assertEquals(Intent.ACTION_CHOOSER, compartir.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val envio = compartir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", envio.action to envio.type)
    }
}
