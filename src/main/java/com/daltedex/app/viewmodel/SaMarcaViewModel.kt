/*
 * Loads the brand record into an observable state and saves brand fields together with up to two
 * optional logo images. Loading runs when the view model is created and again after a successful
 * save. Saving first turns each gallery URI into a multipart part on the IO dispatcher, then hands
 * the parts and the field map to the repository.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.daltedex.app.models.SaMarca
import com.daltedex.app.models.SaOk
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * # Marca — identidad visual
 *
 * Carga los datos de la marca y los guarda junto con los logotipos normal y
 * claro. Las imágenes se leen en `withContext(Dispatchers.IO)`, ya que leer
 * bytes de una URI bloquea.
 */
class SaMarcaViewModel(app: Application) : SaBaseViewModel(app) {

    /**
     * Starts as Loading, so the screen shows a spinner until the first load set in motion by init
     * finishes.
     */
    private val _datos = MutableStateFlow<UiState<SaMarca>>(UiState.Loading)
    val datos: StateFlow<UiState<SaMarca>> = _datos

    init {
        cargar()
    }

    fun cargar() {
        viewModelScope.launch {
            // Loading is set only when nothing has loaded yet, so a reload after saving keeps the
            // current data on screen until the new result arrives.
            if (_datos.value !is UiState.Ok) _datos.value = UiState.Loading
            _datos.value = try {
                aUiState(repo.marca())
            } catch (e: Exception) {
                // Any failure becomes an Error state with a readable message.
                UiState.Error(e.mensajeAmigable())
            }
        }
    }

    /**
     * Guarda marca + logotipos. Las imágenes se empaquetan en IO y, al
     * terminar bien, se recarga la marca.
     */
    fun guardar(
        campos: Map<String, String>,
        logo: Uri?,
        logoClaro: Uri?,
    ) {
        accion(luego = { cargar() }) {
            // Both images are read one after the other in a single IO block; if either read
            // throws, the block exits before guardarMarca is called.
            val (archivo, claro) = withContext(Dispatchers.IO) {
                imagen("logo", logo) to imagen("logo_claro", logoClaro)
            }
            repo.guardarMarca(campos.aPartes(), archivo, claro)
        }
    }

    /**
     * Convierte una imagen de la galería (URI) en una parte multipart.
     * Devuelve null si no hay URI; se llama desde IO.
     */
    private fun imagen(
        campo: String,
        uri: Uri?,
    ): MultipartBody.Part? {
        if (uri == null) return null
        // A null stream from the content resolver is turned into an IOException.
        val bytes = contexto.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("No se pudo leer la imagen elegida.")
        // When the resolver reports no MIME type, image/png is assumed.
        val tipo = contexto.contentResolver.getType(uri) ?: "image/png"
        // The extension comes from substring checks on the MIME type: image/jpeg gives jpg, while
        // an unmatched type such as image/bmp gives png but keeps image/bmp as the media type.
        val ext = when {
            "svg" in tipo -> "svg"
            "webp" in tipo -> "webp"
            "gif" in tipo -> "gif"
            "jpeg" in tipo || "jpg" in tipo -> "jpg"
            else -> "png"
        }
        // The file name joins the field name and extension, for example logo_claro.webp.
        return MultipartBody.Part.createFormData(
            campo, "$campo.$ext", bytes.toRequestBody(tipo.toMediaTypeOrNull()),
        )
    }
}
