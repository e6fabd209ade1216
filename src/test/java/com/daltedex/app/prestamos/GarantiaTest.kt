/*
 * Works through the mortgage guarantee of loan 6 in its loan file: it shows the property and its
 * registry document, adds an appraisal document through the picker, deletes the first document and
 * marks the mortgage as lifted. After each step it reads the hipoteca object of the first
 * guarantee straight from the server. The test first sets the loan to cancelled and opens it under
 * the Cancelados filter.
 */
package com.daltedex.app.prestamos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.daltedex.app.PruebaApp
import com.daltedex.stub.hoy
import com.daltedex.stub.str
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** La hipoteca del préstamo 6: verla, subir y borrar un documento, y levantarla. */
class GarantiaTest : PruebaApp() {

    /**
     * Read fresh on each call, so every check sees the server's current state; it takes the first
     * guarantee in the list.
     */
    private fun hipoteca(): JsonObject = servidor.lista("garantias")[0].asJsonObject.getAsJsonObject("hipoteca")

    @Test
    fun subeBorraDocumentosYLevantaLaHipoteca() {
        // Se levanta cuando el préstamo ya no está activo: aquí, cancelado.
        servidor.porId("prestamos", 6)!!.addProperty("estado", "cancelado")
        abrirPrestamoDe("Luis Paredes", "Cancelados")
        tocar("Garantía")
        esperarTexto("Casa de dos pisos")
        esperarTexto("Estado: Vigente")
        irATexto("partida-registral.pdf")

        irATexto("Tasación")
        tocar("Tasación")
        irATexto("Elegir foto o PDF")
        tocar("Elegir foto o PDF")
        // A three-byte temporary file is enough, since only its storage as a document is checked.
        val foto = File.createTempFile("tasacion", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val pedido = shadowOf(app.activity).nextStartedActivityForResult
        // The picker is answered by hand: the pending request is taken and returned with the
        // file's uri as its result.
        shadowOf(app.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        verAviso("Documento guardado.")
        val docs = hipoteca().getAsJsonArray("documentos")
        // The new document is appended after the existing one, with the type chosen in the form.
        assertEquals(2, docs.size())
        assertEquals("tasacion", docs[1].asJsonObject.str("tipo"))
        // The list shows the stored name documento.jpg, not the temporary file's name.
        irATexto("documento.jpg")

        // The first Borrar belongs to the earlier registry document; the last node with that text
        // is the dialog's button.
        tocarPrimero("Borrar")
        esperarTexto("¿Borrar este documento?")
        app.onAllNodesWithText("Borrar").onLast().performClick()
        verAviso("Documento borrado.")
        assertEquals(1, hipoteca().getAsJsonArray("documentos").size())
        assertEquals("tasacion", hipoteca().getAsJsonArray("documentos")[0].asJsonObject.str("tipo"))

        irATexto("🔓 Marcar para levantar")
        tocar("🔓 Marcar para levantar")
        esperarTexto("Se hace cuando el préstamo ya está pagado o cancelado. Queda con la fecha de hoy.")
        tocar("Levantar")
        esperarTexto("Estado: Levantada")
        assertEquals("levantada", hipoteca().str("estado_legal"))
        // The lifting date is today, as the dialog says.
        assertEquals(hoy(), hipoteca().str("fecha_levantamiento"))
        captura("garantia")
    }
}
