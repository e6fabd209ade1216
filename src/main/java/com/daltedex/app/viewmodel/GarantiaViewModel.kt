/*
 * Loads and edits the collateral of a single loan. abrir must run first: it stores the loan id,
 * and every later load, release or document call uses it. subirDocumento reads the chosen file
 * from its content Uri and sends it as a multipart upload.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri

import com.daltedex.app.models.GarantiaData

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Garantía y documentos de un préstamo.
class GarantiaViewModel(app: Application) : OficinaViewModel<GarantiaData>(app) {

    private val contexto: Context = app.applicationContext
    /**
     * Zero means no loan has been chosen yet, so cargar loads nothing.
     */
    private var prestamoId = 0

    fun abrir(id: Int) {
        prestamoId = id
        cargar()
    }

    override fun cargar() {
        if (prestamoId > 0) cargarCon { repo.garantia(prestamoId) }
    }

    fun levantar(fecha: String, nota: String) =
        accion("Hipoteca levantada.") { repo.levantarHipoteca(prestamoId, fecha, nota) }

    fun borrarDocumento(id: Int) =
        accion("Documento borrado.") { repo.borrarDocumentoGarantia(prestamoId, id) }

    // Sube un archivo (imagen o PDF) como documento de la garantía.
    fun subirDocumento(uri: Uri, tipo: String) {
        accion("Documento guardado.") {
            // A null stream is turned into an IllegalStateException carrying this message.
            val stream = contexto.contentResolver.openInputStream(uri)
                ?: error("No se pudo leer el archivo.")
            // Reads the whole file into memory, and use closes the stream even if reading throws.
            val bytes = stream.use { it.readBytes() }

            // A file with no reported type is sent as image/jpeg and gets the jpg extension.
            val mime = contexto.contentResolver.getType(uri) ?: "image/jpeg"
            // Matches by substring: application/pdf gives pdf, image/png gives png, and anything
            // else, such as image/webp, falls back to jpg.
            val ext = when {
                "pdf" in mime -> "pdf"
                "png" in mime -> "png"
                else -> "jpg"
            }
            // The loan id and document type go as plain-text parts, and the file goes as the part
            // named archivo.
            val texto = "text/plain".toMediaTypeOrNull()
            repo.subirDocumentoGarantia(
                prestamoId.toString().toRequestBody(texto),
                tipo.toRequestBody(texto),
                MultipartBody.Part.createFormData(
                    "archivo", "documento.$ext", bytes.toRequestBody(mime.toMediaTypeOrNull())
                ),
            )
        }
    }
}
