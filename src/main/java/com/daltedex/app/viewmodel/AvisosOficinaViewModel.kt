/*
 * Holds a list of office notices filtered by a status string, plus a separate form state for the
 * resolve and reopen actions. cargar stores the status before it fetches, so a later cargar with
 * no argument reloads the same filter. Both actions run through accion, which marks the form
 * Guardando and runs the repository call. On success, accion reloads the list, calls
 * Refresco.avisar and reports the success message. Failures become FormState.Error.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.models.AvisosOficinaData
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Bandeja de avisos de oficina. Lista por estado y permite resolver
 * con respuesta o reabrir un aviso.
 */
class AvisosOficinaViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)

    /**
     * The filter that cargar uses by default.
     */
    private val _estado = MutableStateFlow("abierta")
    val estado: StateFlow<String> = _estado

    private var carga: Job? = null

    private val _datos = MutableStateFlow<UiState<AvisosOficinaData>>(UiState.Loading)
    val datos: StateFlow<UiState<AvisosOficinaData>> = _datos

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    /**
     * The default is read when the call is made, so after cargar(x) a plain cargar() fetches x
     * again.
     */
    fun cargar(estado: String = _estado.value) {
        _estado.value = estado
        carga?.cancel()
        carga = viewModelScope.launch {
            // Loading is set on every call, so the screen shows loading even when existing data is
            // replaced by a new filter.
            _datos.value = UiState.Loading
            _datos.value = try { aUiState(repo.avisosOficina(estado)) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    fun resolver(id: Int, respuesta: String) = accion("Aviso resuelto. El cobrador verá tu respuesta.") {
        // The reply is trimmed before sending, so surrounding whitespace never reaches the
        // repository.
        repo.resolverAviso(id, respuesta.trim())
    }

    fun reabrir(id: Int) = accion("Aviso reabierto.") { repo.reabrirAviso(id) }

    private fun <T> accion(exito: String, llamada: suspend () -> Response<ApiEnvelope<T>>) {
        // A second tap while a call is in flight is ignored.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                // On Ok the list reloads with the current filter. Any result other than Ok or
                // Error leaves the form Idle.
                when (val r = aUiState(llamada())) {
                    is UiState.Ok -> { cargar(); Refresco.avisar(); FormState.Ok(exito) }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) { FormState.Error(mensajeAmigable(e)) }
        }
    }

    /**
     * The screen calls this after showing the outcome, so the next action starts from Idle.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
