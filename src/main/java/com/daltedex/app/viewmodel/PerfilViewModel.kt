/*
 * Keeps a profile screen's data and runs its two actions, uploading a profile photo and changing
 * the password, on viewModelScope. Loading the profile writes to `state`. The photo upload and the
 * password change both report their outcome through the shared `form` flow, and `limpiar` puts
 * that flow back to Idle. The photo path reads the image from its Uri off the main thread and
 * shrinks it so its longer side is at most 1000px. It then encodes the image as JPEG, sends it as
 * a multipart part, and patches only the photo field of the profile already loaded.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.daltedex.app.models.PerfilData
import com.daltedex.app.repository.AdminRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class PerfilViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)

    /**
     * Starts as Loading, and `init` fetches right away, so observers never see an empty state.
     */
    private val _state = MutableStateFlow<UiState<PerfilData>>(UiState.Loading)
    val state: StateFlow<UiState<PerfilData>> = _state

    /**
     * Shared by the photo upload and the password change, so the last action to finish decides the
     * message shown.
     */
    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    /**
     * Stays true from launch until `finally`, and `subirFoto` returns early while it is set.
     */
    private val _subiendoFoto = MutableStateFlow(false)
    val subiendoFoto: StateFlow<Boolean> = _subiendoFoto

    init { cargar() }

    /**
     * Discreto: si el perfil ya esta en pantalla, un error NO borra lo que
     * se ve (mantiene el dato previo). Solo muestra el error si todavia no
     * habia un perfil cargado.
     */
    fun cargar() {
        viewModelScope.launch {
            // Loading replaces only a missing or failed profile, so a refresh never blanks a
            // profile already on screen.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            val r = try { aUiState(repo.perfil()) }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
            // The result is written unless it is an Error while an Ok is showing. With Ok on
            // screen, a failed refresh leaves it as is; with Error or Loading on screen, the new
            // Error replaces it.
            if (r !is UiState.Error || _state.value !is UiState.Ok) _state.value = r
        }
    }

    /** Sube la foto de perfil. Toques repetidos se ignoran mientras sube. */
    fun subirFoto(uri: Uri?) {
        if (uri == null || _subiendoFoto.value) return
        viewModelScope.launch {
            _subiendoFoto.value = true
            try {
                // Decoding and compressing run on the IO dispatcher; `achicar` returns null on any
                // failure instead of throwing.
                val bytes = withContext(Dispatchers.IO) { achicar(uri) }
                if (bytes == null) { _form.value = FormState.Error("No se pudo leer la foto."); return@launch }
                val parte = MultipartBody.Part.createFormData(
                    "archivo", "perfil.jpg", bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                // The response is mapped through `aUiState`; any result other than Ok or Error
                // leaves `form` unchanged.
                when (val r = aUiState(repo.subirFotoPerfil(parte))) {
                    is UiState.Ok -> {
                        // Refresca la foto en el mismo estado, solo si el
                        // perfil ya estaba cargado.
                        (_state.value as? UiState.Ok)?.let { ok ->
                            _state.value = UiState.Ok(ok.data.copy(foto = r.data.foto))
                        }
                        _form.value = FormState.Ok("Foto de perfil actualizada.")
                    }
                    is UiState.Error -> _form.value = FormState.Error(r.message)
                    else -> {}
                }
            } catch (e: Exception) {
                _form.value = FormState.Error(mensajeAmigable(e))
            } finally { _subiendoFoto.value = false }
        }
    }

    /** Achica la foto (lado mayor a 1000px) y la pasa a JPEG antes de subir; null si no se pudo leer. */
    private fun achicar(uri: Uri): ByteArray? = try {
        // A null from `leerFoto` skips encoding, so `achicar` also returns null.
        leerFoto(uri)?.let { aJpeg(it) }
    } catch (e: Exception) { null }

    /**
     * Lee la foto de la galeria SIN cargarla entera en memoria. ImageDecoder
     * (API 28+) la decodifica ya achicada a lado mayor de 1000px.
     */
    private fun leerFoto(uri: Uri): android.graphics.Bitmap? {
        val cr = getApplication<Application>().contentResolver
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val fuente = android.graphics.ImageDecoder.createSource(cr, uri)
            android.graphics.ImageDecoder.decodeBitmap(fuente) { dec, info, _ ->
                dec.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
                val lado = maxOf(info.size.width, info.size.height)
                if (lado > 1000) {
                    // Keeps the aspect ratio: a 4000x3000 photo gives f = 0.25 and is decoded at
                    // 1000x750. `coerceAtLeast(1)` stops a very thin image from getting a zero
                    // side.
                    val f = 1000f / lado
                    dec.setTargetSize(
                        (info.size.width * f).toInt().coerceAtLeast(1),
                        (info.size.height * f).toInt().coerceAtLeast(1),
                    )
                }
            }
        } else {
            // Android viejo: mide primero y luego carga bajando la muestra
            // (potencias de 2) para no pasarse de memoria.
            val limites = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, limites) }
            // If the bounds pass could not read the size, the image is treated as unreadable.
            if (limites.outWidth <= 0 || limites.outHeight <= 0) return null
            var muestra = 1
            // Doubles the sample size while both sides would stay at or above 800. For 4000x3000,
            // sample 2 gives 2000x1500 and sample 4 would give 750 on the short side, so the loop
            // stops at 2 and `aJpeg` later scales the result to 1000x750.
            while (limites.outWidth / (muestra * 2) >= 800 && limites.outHeight / (muestra * 2) >= 800) {
                muestra *= 2
            }
            val opciones = android.graphics.BitmapFactory.Options().apply { inSampleSize = muestra }
            cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opciones) }
        }
    }

    /** Achica (lado mayor a 1000px) y lo pasa a JPEG liviano para subir. */
    private fun aJpeg(bmp: android.graphics.Bitmap): ByteArray {
        // On API 28+ the bitmap is already at most 1000px on its longer side, so only the older
        // decode path is scaled here.
        val lado = kotlin.math.max(bmp.width, bmp.height)
        val chico = if (lado > 1000) {
            val escala = 1000f / lado
            android.graphics.Bitmap.createScaledBitmap(
                bmp, (bmp.width * escala).toInt(), (bmp.height * escala).toInt(), true
            )
        } else bmp
        return java.io.ByteArrayOutputStream().use { out ->
            chico.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
    }

    /** Cambia la clave. [onListo] se llama si salio bien. */
    fun cambiarClave(actual: String, nueva: String, repetir: String, onListo: () -> Unit) {
        // Ignores a new request while one is still saving.
        if (_form.value is FormState.Guardando) return
        // Checks run in order, blanks first, then length, then the match, and only the first
        // failure is reported.
        if (actual.isBlank() || nueva.isBlank()) {
            _form.value = FormState.Error("Completa las contrase\u00f1as."); return
        }
        if (nueva.length < 6) {
            _form.value = FormState.Error("La nueva debe tener al menos 6 caracteres."); return
        }
        if (nueva != repetir) {
            _form.value = FormState.Error("La nueva contrase\u00f1a no coincide al repetirla."); return
        }
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                when (val r = aUiState(repo.cambiarClave(actual, nueva))) {
                    is UiState.Ok -> { onListo(); FormState.Ok("Listo: tu contrase\u00f1a se cambi\u00f3.") }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) { FormState.Error(mensajeAmigable(e)) }
        }
    }

    fun limpiar() { _form.value = FormState.Idle }
}
