/*
 * Loads the promotion plans as soon as the view model is created and publishes them as a UiState
 * in datos. cargar turns the repository result into a UiState with aUiState, and turns any
 * exception into an Error with a friendly message. Each plan action passes cargar as the first
 * argument to the inherited accion helper.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.daltedex.app.models.SaPlanes
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * PLANES DE PROMOCIÓN — carga los planes desde el servidor y expone las
 * acciones de cada plan (guardar, quitar promoción, eliminar); tras cada
 * acción correcta se vuelven a cargar.
 */
class SaPlanesViewModel(app: Application) : SaBaseViewModel(app) {

    private val _datos = MutableStateFlow<UiState<SaPlanes>>(UiState.Loading)
    val datos: StateFlow<UiState<SaPlanes>> = _datos

    init { cargar() }

    fun cargar() {
        viewModelScope.launch {
            // Loading is shown only while no plans are held yet, so a reload after an action keeps
            // the current list on screen instead of blanking it.
            if (_datos.value !is UiState.Ok) _datos.value = UiState.Loading
            _datos.value = try {
                aUiState(repo.planes())
            } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
        }
    }

    fun guardar(datos: Map<String, Any?>) { accion({ cargar() }) { repo.guardarPlan(datos) } }
    fun quitarPromo(clave: String) { accion({ cargar() }) { repo.quitarPromo(clave) } }
    fun eliminar(clave: String) { accion({ cargar() }) { repo.eliminarPlan(clave) } }

}
