/*
 * Checks at start whether the server offers a newer app version than the installed one, downloads
 * its APK into the app's files with a real progress, checks its size and sha256, and hands it to
 * the system installer through the FileProvider (or to the "install unknown apps" setting first).
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.BuildConfig
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.models.VersionApp
import com.daltedex.app.network.RetrofitClient
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Actualización de la app dentro de la app: aviso, descarga, permiso e instalación. */
class ActualizacionViewModel(app: Application) : AndroidViewModel(app) {

    sealed class Estado {
        data object Nada : Estado()
        data class Disponible(val v: VersionApp) : Estado()
        data class Descargando(val v: VersionApp, val avance: Float) : Estado()
        data class FaltaPermiso(val v: VersionApp) : Estado()
        data class Lista(val v: VersionApp) : Estado()
        data class Error(val v: VersionApp, val mensaje: String) : Estado()
    }

    private val contexto = app.applicationContext
    private val archivo = File(contexto.filesDir, "actualizacion.apk")

    private val _estado = MutableStateFlow<Estado>(Estado.Nada)
    val estado: StateFlow<Estado> = _estado

    /** Solo se avisa si el servidor publica una versión mayor que la instalada; un fallo no avisa. */
    init {
        viewModelScope.launch {
            try {
                val v = (aUiState(RetrofitClient.getApi(contexto).versionApp()) as? UiState.Ok)?.data
                if (v != null && v.versionCode > BuildConfig.VERSION_CODE) _estado.value = Estado.Disponible(v)
            } catch (_: Exception) { }
        }
    }

    private fun version(): VersionApp? = when (val e = _estado.value) {
        is Estado.Disponible -> e.v
        is Estado.FaltaPermiso -> e.v
        is Estado.Lista -> e.v
        is Estado.Error -> e.v
        else -> null
    }

    private fun puedeInstalar() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || contexto.packageManager.canRequestPackageInstalls()

    fun descargar() {
        val v = version() ?: return
        viewModelScope.launch {
            _estado.value = Estado.Descargando(v, 0f)
            _estado.value = try {
                bajar(v)
                if (puedeInstalar()) Estado.Lista(v) else Estado.FaltaPermiso(v)
            } catch (e: Exception) {
                archivo.delete()
                Estado.Error(v, mensajeAmigable(e))
            }
        }
    }

    /** Baja el APK a files/ avisando el avance y lo comprueba contra el tamaño y el sha256 publicados. */
    private suspend fun bajar(v: VersionApp) = withContext(Dispatchers.IO) {
        val pedido = Request.Builder().url(RetrofitClient.urlDeArchivo(v.apk)).build()
        OkHttpClient().newCall(pedido).execute().use { r ->
            val cuerpo = r.body
            if (!r.isSuccessful || cuerpo == null) throw IOException("Error del servidor (${r.code}).")
            val total = if (v.tamano > 0) v.tamano else cuerpo.contentLength()
            val sha = MessageDigest.getInstance("SHA-256")
            var bajados = 0L
            cuerpo.byteStream().use { entrada ->
                archivo.outputStream().use { salida ->
                    val bloque = ByteArray(65_536)
                    while (true) {
                        val n = entrada.read(bloque)
                        if (n < 0) break
                        salida.write(bloque, 0, n)
                        sha.update(bloque, 0, n)
                        bajados += n
                        if (total > 0) _estado.value = Estado.Descargando(v, (bajados.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
            if (v.tamano > 0 && bajados != v.tamano) throw IOException("La descarga quedó incompleta. Inténtalo de nuevo.")
            val huella = sha.digest().joinToString("") { "%02x".format(it) }
            if (!huella.equals(v.sha256, ignoreCase = true)) throw IOException("El archivo descargado no coincide con el publicado (sha256).")
        }
    }

    /** Abre la pantalla de Android «Instalar apps desconocidas» de esta app. */
    fun abrirPermiso() {
        contexto.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${contexto.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Manda el APK al instalador del sistema; sin permiso, vuelve a pedirlo. */
    fun instalar() {
        val v = version() ?: return
        if (!puedeInstalar()) {
            _estado.value = Estado.FaltaPermiso(v)
            return
        }
        _estado.value = Estado.Lista(v)
        PdfHelper.abrir(contexto, archivo, "application/vnd.android.package-archive")
    }

    fun posponer() {
        _estado.value = Estado.Nada
    }

    /** Al volver de los ajustes con el permiso ya dado, la instalación sigue sola. */
    fun alVolver() {
        if (_estado.value is Estado.FaltaPermiso && puedeInstalar()) instalar()
    }
}
