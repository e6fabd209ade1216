/*
 * Creates a uniquely named JPEG file under cache/fotos and a content URI for it, so a camera app
 * can write the photo there while the caller keeps the File to read it back.
 */
package com.daltedex.app.core

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Ayuda para la cámara: prepara un archivo en caché y su URI protegida
 * (FileProvider) donde guardar la foto.
 */
object CamaraHelper {

    fun nuevaFoto(context: Context): Pair<File, Uri> {
        val carpeta = File(context.cacheDir, "fotos").apply { mkdirs() }
        val archivo = File(carpeta, "foto_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            archivo
        )
        return archivo to uri
    }
}
