/*
 * Holds the state of a client form: it looks up an 8-digit DNI to fill in fields, loads one
 * client's record, and creates, edits or deletes clients through AdminRepository, exposing each
 * outcome as a read-only StateFlow. Every write path first sets form to Guardando, which also
 * makes it reject overlapping writes, and then settles it to Idle or Error. Photo URIs chosen
 * earlier are kept in three flows and uploaded only after the create or edit call succeeds, using
 * the client id. A successful write calls Refresco.avisar() and posts a one-time result that the
 * UI clears with cerrarConfirmacion, dniAplicado or limpiar.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.models.ClienteFicha
import com.daltedex.app.models.CreadoResult
import com.daltedex.app.models.DniData
import com.daltedex.app.models.NuevoClienteRequest
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ViewModel del formulario de cliente.
 *
 * - Consulta el DNI y publica los datos para autocompletar el formulario
 *   (el Fragment los aplica a los campos).
 * - Crea, edita o elimina el cliente.
 * - Sube las fotos elegidas (cliente, anverso y reverso del DNI) al guardar.
 */
class ClienteFormViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)
    /**
     * The application context outlives any screen, so the ViewModel can keep it and use its
     * contentResolver in subirUna.
     */
    private val contexto = app.applicationContext

    // ----- Formulario -----
    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    /**
     * Shared by the load, DNI lookup and write paths, so an error from any of them lands here and
     * replaces an earlier one.
     */
    val form: StateFlow<FormState> = _form

    /** Datos autocompletados por DNI (el Fragment los aplica a los campos). */
    private val _dni = MutableStateFlow<DniData?>(null)
    val dni: StateFlow<DniData?> = _dni

    private val _buscandoDni = MutableStateFlow(false)
    val buscandoDni: StateFlow<Boolean> = _buscandoDni

    // ----- Fotos elegidas (se suben al guardar) -----
    private val _fotoCliente = MutableStateFlow<Uri?>(null)
    val fotoCliente: StateFlow<Uri?> = _fotoCliente
    private val _fotoDni = MutableStateFlow<Uri?>(null)        // anverso
    val fotoDni: StateFlow<Uri?> = _fotoDni
    private val _fotoDniReverso = MutableStateFlow<Uri?>(null) // reverso
    val fotoDniReverso: StateFlow<Uri?> = _fotoDniReverso

    /**
     * These only record the choice, and passing null drops it; nothing is uploaded until guardar
     * or guardarEdicion succeeds.
     */
    fun elegirFotoCliente(uri: Uri?) { _fotoCliente.value = uri }
    fun elegirFotoDni(uri: Uri?) { _fotoDni.value = uri }
    fun elegirFotoDniReverso(uri: Uri?) { _fotoDniReverso.value = uri }

    /** Resultado del alta (se muestra como confirmación). */
    private val _creado = MutableStateFlow<CreadoResult?>(null)
    val creado: StateFlow<CreadoResult?> = _creado

    /** Ficha del cliente abierto. */
    private val _ficha = MutableStateFlow<ClienteFicha?>(null)
    val ficha: StateFlow<ClienteFicha?> = _ficha
    private val _cargandoFicha = MutableStateFlow(false)
    val cargandoFicha: StateFlow<Boolean> = _cargandoFicha

    /** Mensaje de éxito tras editar/eliminar. */
    private val _terminado = MutableStateFlow<String?>(null)
    val terminado: StateFlow<String?> = _terminado

    /**
     * The UI calls this after copying the DNI data into the fields, so the same data is not
     * applied again when the flow is collected once more.
     */
    fun dniAplicado() { _dni.value = null }

    fun cerrarConfirmacion() { _creado.value = null; _terminado.value = null }

    /** Carga la ficha del cliente, salvo que ya esté cargada o cargándose. */
    fun cargarFicha(id: Int) {
        // Skips the load when this id is already shown or when any load is running, including one
        // for another id; that second request is dropped, not queued.
        if (_ficha.value?.id == id || _cargandoFicha.value) return
        viewModelScope.launch {
            _cargandoFicha.value = true
            try {
                when (val r = aUiState(repo.fichaCliente(id))) {
                    is UiState.Ok -> _ficha.value = r.data
                    is UiState.Error -> _form.value = FormState.Error(r.message)
                    else -> Unit
                }
            } catch (e: Exception) {
                _form.value = FormState.Error(mensajeAmigable(e))
            } finally {
                // Runs on failure too, so an error does not leave the flag stuck and block later
                // loads.
                _cargandoFicha.value = false
            }
        }
    }

    /** Guarda la edición de un cliente existente (fotos opcionales). */
    fun guardarEdicion(datos: NuevoClienteRequest) {
        if (_form.value is FormState.Guardando) return
        // Without an id there is nothing to edit, so it returns and leaves form unchanged.
        val id = datos.id ?: return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _terminado.value = null
            _form.value = try {
                when (val r = aUiState(repo.editarCliente(datos))) {
                    is UiState.Ok -> {
                        // Uploads start only after the edit succeeds. aviso is either empty or a
                        // sentence with a leading space, so it can be appended straight to the
                        // success text, and upload failures do not turn form into Error here.
                        val aviso = subirFotos(id)
                        Refresco.avisar()
                        _terminado.value = "Cliente actualizado." + aviso
                        FormState.Idle
                    }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(mensajeAmigable(e))
            }
        }
    }

    /** Elimina el cliente. */
    fun eliminar(id: Int) {
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _terminado.value = null
            _form.value = try {
                when (val r = aUiState(repo.eliminarCliente(id))) {
                    is UiState.Ok -> {
                        Refresco.avisar()
                        _terminado.value = "Cliente eliminado."
                        FormState.Idle
                    }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(mensajeAmigable(e))
            }
        }
    }

    /** Consulta el DNI y publica los datos para autocompletar. */
    fun buscarDni(dni: String) {
        // Non-digits are removed first, so "12.345.678" becomes eight digits and passes, while
        // "1234567" fails before any network call.
        val limpio = dni.filter { it.isDigit() }
        if (limpio.length != 8) {
            _form.value = FormState.Error("El DNI debe tener 8 dígitos.")
            return
        }
        // This check comes after validation, so bad input still reports an error while a lookup is
        // running.
        if (_buscandoDni.value) return
        viewModelScope.launch {
            _buscandoDni.value = true
            try {
                when (val r = aUiState(repo.consultarDni(limpio))) {
                    is UiState.Ok -> _dni.value = r.data
                    is UiState.Error -> _form.value = FormState.Error(r.message)
                    else -> Unit
                }
            } catch (e: Exception) {
                _form.value = FormState.Error(mensajeAmigable(e))
            } finally {
                _buscandoDni.value = false
            }
        }
    }

    /**
     * Guarda el cliente y sube las fotos elegidas. Si la subida de alguna
     * foto falla, lo indica pero no revierte el alta (el cliente quedó creado).
     */
    fun guardar(datos: NuevoClienteRequest) {
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                when (val alta = aUiState(repo.crearCliente(datos))) {
                    is UiState.Ok -> {
                        // The id assigned by the server to the new client is the one the photos
                        // are attached to.
                        val clienteId = alta.data.id
                        val aviso = subirFotos(clienteId)
                        // This is set even if uploads failed, because the client was already
                        // created.
                        _creado.value = alta.data
                        Refresco.avisar()
                        // aviso starts with a space, so it is trimmed. Any failed photo shows as
                        // Error even though the client now exists.
                        if (aviso.isBlank()) FormState.Idle else FormState.Error(aviso.trim())
                    }
                    is UiState.Error -> FormState.Error(alta.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(mensajeAmigable(e))
            }
        }
    }

    /** Sube TODAS las fotos elegidas (cliente, anverso y reverso del DNI).
     *  Devuelve un aviso si alguna falló; "" si todas subieron bien o no
     *  había fotos. */
    private suspend fun subirFotos(clienteId: Int): String {
        val fallidas = mutableListOf<String>()
        _fotoCliente.value?.let { if (!subirUna(clienteId, it, "foto")) fallidas += "la del cliente" }
        _fotoDni.value?.let { if (!subirUna(clienteId, it, "foto_dni")) fallidas += "el anverso del DNI" }
        _fotoDniReverso.value?.let { if (!subirUna(clienteId, it, "foto_dni_reverso")) fallidas += "el reverso del DNI" }
        // Uploads run one after another and each can fail on its own. If the client photo and the
        // back of the DNI fail, this returns " No se pudo subir la del cliente ni el reverso del
        // DNI.".
        return if (fallidas.isEmpty()) "" else " No se pudo subir ${fallidas.joinToString(" ni ")}."
    }

    /**
     * Lee la imagen elegida y la sube tal cual como "<tipo>.<ext>", con la
     * extensión deducida del tipo MIME.
     * @return true si subió; false si no había archivo o falló.
     */
    private suspend fun subirUna(clienteId: Int, uri: Uri, tipo: String): Boolean = try {
        // A null stream returns false without reaching the catch. readBytes holds the whole image
        // in memory.
        val bytes = contexto.contentResolver.openInputStream(uri)
            ?.use { it.readBytes() } ?: return false
        val mime = contexto.contentResolver.getType(uri) ?: "image/jpeg"
        // This is a substring match on the MIME type: "image/png" gives png, and any other type,
        // such as "image/heic", gets the jpg name while its bytes and MIME type are sent
        // unchanged.
        val ext = when {
            mime.contains("png")  -> "png"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        val archivo = MultipartBody.Part.createFormData(
            "archivo", "$tipo.$ext", bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        // The client id and the photo type go as plain-text form parts next to the "archivo" file
        // part.
        val id = clienteId.toString().toRequestBody(mimePlain)
        val tipoParte = tipo.toRequestBody(mimePlain)
        val resp = repo.subirFoto(id, tipoParte, archivo)
        // Success needs both an HTTP success and success == true in the body, so a missing body
        // counts as a failure.
        resp.isSuccessful && resp.body()?.success == true
    } catch (e: Exception) {
        // Any exception becomes false, so one failed photo does not stop the remaining uploads.
        false
    }

    /** Para volver el formulario a Idle tras leer un error. */
    fun limpiar() { _form.value = FormState.Idle }

    private companion object {
        val mimePlain = "text/plain".toMediaTypeOrNull()
    }
}
