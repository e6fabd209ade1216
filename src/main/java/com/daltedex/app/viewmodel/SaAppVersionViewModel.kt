/*
 * Holds the app-version screen state: cargar fetches the version from repo into datos, while
 * editar and publicar send changes through accion and hand it cargar as its callback. publicar
 * builds multipart text fields and, when an APK was chosen, a streaming body whose writeTo updates
 * progreso as bytes are copied. describir turns a picked Uri into the SaApkElegido that publicar
 * takes, and its size drives both the content length and the percentage. progreso is set to 0
 * before an upload and cleared afterwards, even on failure.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

import androidx.lifecycle.viewModelScope

import com.daltedex.app.models.SaAppVersion

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

class SaAppVersionViewModel(app: Application) : SaBaseViewModel(app) {

    private val _datos = MutableStateFlow<UiState<SaAppVersion>>(UiState.Loading)
    val datos: StateFlow<UiState<SaAppVersion>> = _datos

    /** Progreso (0-100) de la subida del APK durante publicar; `null` si no hay subida en curso. */
    private val _progreso = MutableStateFlow<Int?>(null)
    val progreso: StateFlow<Int?> = _progreso

    init { cargar() }

    fun cargar() {
        viewModelScope.launch {
            // Existing data stays visible during a reload; only the first load, or a reload after
            // an error, shows Loading.
            if (_datos.value !is UiState.Ok) _datos.value = UiState.Loading
            _datos.value = try { aUiState(repo.appVersion()) }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    /** Lee el nombre y tamaño reales del APK elegido desde el content resolver. */
    fun describir(uri: Uri): SaApkElegido {
        // These defaults remain when the query throws, returns no row or lacks a column; a size of
        // 0 means unknown.
        var nombre = "app.apk"
        var tamano = 0L
        try {
            contexto.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
            )?.use { c ->
                if (c.moveToFirst()) {
                    val iNombre = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (iNombre >= 0) c.getString(iNombre)?.let { nombre = it }
                    val iTamano = c.getColumnIndex(OpenableColumns.SIZE)
                    // SIZE can be null, in which case tamano stays 0.
                    if (iTamano >= 0 && !c.isNull(iTamano)) tamano = c.getLong(iTamano)
                }
            }
        } catch (_: Exception) { /* nombre/tamaño por defecto */ }
        return SaApkElegido(uri, nombre, tamano)
    }

    fun editar(notas: String, obligatoria: Boolean) {
        accion({ cargar() }) {
            // Lines are trimmed and blank ones dropped, so "a\n\n  b " sends ["a", "b"].
            val lineas = notas.lines().map { it.trim() }.filter { it.isNotEmpty() }
            repo.editarVersion(lineas, obligatoria)
        }
    }

    fun publicar(apk: SaApkElegido?, notas: String, obligatoria: Boolean) {
        accion({ cargar() }) {
            // origen is "manual" without an APK and "subir" with one; obligatoria is sent as "1"
            // or "0".
            val campos = aPartes(mapOf(
                "origen" to if (apk == null) "manual" else "subir",
                "notas" to notas,
                "obligatoria" to if (obligatoria) "1" else "0"
            ))
            // A name not ending in .apk (any case) is replaced, so "Build.APK" is kept but
            // "build.zip" is sent as app.apk.
            val filePart = apk?.let { elegido ->
                val nombre = if (elegido.nombre.endsWith(".apk", ignoreCase = true)) elegido.nombre else "app.apk"
                MultipartBody.Part.createFormData("apk", nombre, CuerpoApk(elegido))
            }
            try {
                // Progress starts only when there is a file; the finally clears it whether the
                // request succeeds or throws.
                if (apk != null) _progreso.value = 0
                repo.publicarVersion(campos, filePart)
            } finally {
                _progreso.value = null
            }
        }
    }

    /**
     * Cuerpo del APK que transmite el contenido desde la URI elegida sin cargarlo entero en memoria
     * y reporta el progreso de subida a [progreso].
     */
    private inner class CuerpoApk(private val apk: SaApkElegido) : RequestBody() {
        override fun contentType() = "application/vnd.android.package-archive".toMediaTypeOrNull()
        /**
         * -1 tells OkHttp the length is unknown when describir found no size.
         */
        override fun contentLength() = if (apk.tamano > 0) apk.tamano else -1L
        override fun writeTo(sink: BufferedSink) {
            // Se copia en bloques de 64KB, emitiendo los segmentos completos en cada lectura.
            val entrada = contexto.contentResolver.openInputStream(apk.uri)
                ?: throw IOException("No se pudo leer el APK elegido.")
            entrada.source().use { origen ->
                var copiados = 0L
                while (true) {
                    // Each read appends up to 64 KB to the sink's buffer; emitting the complete
                    // segments keeps that buffer from growing across the whole file.
                    val leidos = origen.read(sink.buffer, 65_536L)
                    if (leidos == -1L) break
                    sink.emitCompleteSegments()
                    copiados += leidos
                    if (apk.tamano > 0L) {
                        // For example, 32768 of 131072 bytes gives 25; coerceIn caps the value at
                        // 100 if the stream runs past the reported size.
                        _progreso.value = ((copiados * 100L / apk.tamano).toInt()).coerceIn(0, 100)
                    }
                }
            }
        }
    }
}
