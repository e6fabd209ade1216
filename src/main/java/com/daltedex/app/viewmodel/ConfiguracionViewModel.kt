/*
 * Loads the configuration into one state flow when created and reports saves through a separate
 * form flow, so the screen can show loaded data and save progress independently. A successful save
 * also replaces the loaded data with the returned result, so no reload is needed afterwards.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.models.ConfiguracionData
import com.daltedex.app.models.GuardarConfigRequest
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** ConfiguracionViewModel — carga y guarda la configuración. */
class ConfiguracionViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)

    private val _state = MutableStateFlow<UiState<ConfiguracionData>>(UiState.Loading)
    val state: StateFlow<UiState<ConfiguracionData>> = _state

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    init { cargar() }

    fun cargar() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Setting Loading first means a reload replaces old data or an old error. Any
            // exception becomes an Error state instead of escaping the coroutine.
            _state.value = try { aUiState(repo.configuracion()) }
            catch (e: Exception) { UiState.Error(e.mensajeAmigable()) }
        }
    }

    fun guardar(datos: GuardarConfigRequest) {
        // Drops a second save while one is running. Other form states, including Ok and Error,
        // still allow a new save.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                // Only Ok and Error have their own outcome. Any other UiState, such as Loading,
                // puts the form back to Idle.
                when (val r = aUiState(repo.guardarConfiguracion(datos))) {
                    is UiState.Ok    -> { _state.value = UiState.Ok(r.data); FormState.Ok("Configuración guardada.") }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                // A failed save leaves the configuration shown in state unchanged.
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    fun limpiar() { _form.value = FormState.Idle }
}
