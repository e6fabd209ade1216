/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the calls under app/. The newest
 * published version of the app (from "app_versiones") and the download of its APK. The APK's bytes
 * are made from its version; its size and sha256 are computed from them unless the publication
 * recorded its own.
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.security.MessageDigest

const val TIPO_APK = "application/vnd.android.package-archive"

/** El contenido del APK de una versión publicada, siempre el mismo para esa versión. */
private fun bytesDeApk(v: JsonObject): ByteArray =
    "DalteDex ${v.get("version_name").asString} (${v.get("version_code").asInt})\n".repeat(8_000).toByteArray()

fun ServidorPrueba.rutasApp() {
    // Pública: la app la consulta al arrancar, también antes de iniciar sesión.
    ruta("app/version.php", publica = true) {
        val v = lista("app_versiones").map { it.asJsonObject }.maxByOrNull { it.get("version_code").asInt }
            ?: return@ruta falla("No hay versiones publicadas.")
        val apk = bytesDeApk(v)
        ok(v.deepCopy().apply {
            if (!has("tamano")) addProperty("tamano", apk.size)
            if (!has("sha256")) addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        })
    }
    ruta("app/apk.php", publica = true) { p ->
        val v = lista("app_versiones").map { it.asJsonObject }.firstOrNull { it.get("version_code").asInt == p.entero("v") }
            ?: return@ruta falla("No existe esa versión.", 404)
        Respuesta.Archivo(TIPO_APK, "daltedex-${v.get("version_name").asString}.apk", bytesDeApk(v))
    }
}
