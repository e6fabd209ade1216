/*
 * Loads notices from DashboardRepository into state and submits incident reports, tracking each
 * submission in form. Loading starts at construction and runs again whenever recargarCuandoCambien
 * invokes its callback. reportar checks the description locally, then sends it, and reloads the
 * list after a successful send.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.AvisosData
import com.daltedex.app.repository.DashboardRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Avisos y reporte de incidencias. Al reportar se refresca el listado.
 */
class AvisosViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = DashboardRepository(app)

    private val _state = MutableStateFlow<UiState<AvisosData>>(UiState.Loading)
    val state: StateFlow<UiState<AvisosData>> = _state

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    /**
     * The first fetch starts before the change listener is registered.
     */
    init {
        cargar()
        recargarCuandoCambien { cargar() }
    }

    fun cargar() {
        viewModelScope.launch {
            // Loading is shown only when no data has arrived yet, so background reloads keep the
            // current list visible. A failure still replaces that list with Error.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try { aUiState(repo.avisos()) }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    fun reportar(tipo: String, descripcion: String) {
        // Repeated submits are ignored while Guardando.
        if (_form.value is FormState.Guardando) return
        // A description of only spaces is rejected without a network call and without entering
        // Guardando.
        if (descripcion.isBlank()) {
            _form.value = FormState.Error("Escribe qué pasó para que puedan ayudarte.")
            return
        }
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                // The description is sent as typed, without trimming.
                when (val r = aUiState(repo.reportarIncidencia(tipo, descripcion))) {
                    is UiState.Ok -> { cargar(); FormState.Ok("Aviso enviado. Lo verá el administrador.") }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) { FormState.Error(mensajeAmigable(e)) }
        }
    }

    /**
     * This resets the form so a stale Ok or Error is not shown again.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
