/*
 * Saves a downloaded document (PDF or spreadsheet) under cache/documentos and hands it to other
 * apps through a FileProvider content URI: open it in a viewer, share it through the system
 * chooser, or send it to the print framework.
 */
package com.daltedex.app.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream

/**
 * Ayuda para los archivos que baja la app (PDF o Excel): los guarda en caché
 * y los abre, comparte o imprime con las apps del teléfono.
 */
object PdfHelper {

    private const val MIME_PDF = "application/pdf"

    /** Guarda el cuerpo de la respuesta en cache/documentos con ese nombre y devuelve el archivo. */
    suspend fun guardar(context: Context, cuerpo: ResponseBody, nombre: String): File =
        withContext(Dispatchers.IO) {
            val carpeta = File(context.cacheDir, "documentos").apply { mkdirs() }
            // Solo el nombre, sin carpetas: nada se escribe fuera de cache/documentos.
            val archivo = File(carpeta, File(nombre).name)
            cuerpo.use { c ->
                c.byteStream().use { entrada ->
                    archivo.outputStream().use { salida -> entrada.copyTo(salida) }
                }
            }
            archivo
        }

    /** Abre el archivo en una app que lo muestre. Devuelve false si no hay ninguna. */
    fun abrir(context: Context, archivo: File, mime: String = MIME_PDF): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriDe(context, archivo), mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Sin selector: así se sabe si no hay visor y el que llama puede avisar o compartir.
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** Comparte el archivo con el selector del sistema (WhatsApp, correo, Drive...). */
    fun compartir(context: Context, archivo: File, titulo: String, mime: String = MIME_PDF) {
        val envio = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uriDe(context, archivo))
            putExtra(Intent.EXTRA_SUBJECT, titulo)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // El selector hereda el permiso de lectura de la URI.
        val selector = Intent.createChooser(envio, titulo).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(selector)
    }

    /**
     * Manda el PDF al servicio de impresión del sistema. El contexto debe ser
     * una Activity (PrintManager no imprime desde el de la aplicación).
     */
    fun imprimir(context: Context, archivo: File) {
        val impresora = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        impresora.print(archivo.nameWithoutExtension, AdaptadorPdf(archivo), null)
    }

    private fun uriDe(context: Context, archivo: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)

    /** Entrega el PDF tal cual al sistema de impresión: el sistema lo pagina. */
    private class AdaptadorPdf(private val archivo: File) : PrintDocumentAdapter() {

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }
            val info = PrintDocumentInfo.Builder(archivo.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            try {
                archivo.inputStream().use { entrada ->
                    FileOutputStream(destination.fileDescriptor).use { salida -> entrada.copyTo(salida) }
                }
                if (cancellationSignal?.isCanceled == true) callback.onWriteCancelled()
                else callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback.onWriteFailed(e.message)
            }
        }
    }
}
