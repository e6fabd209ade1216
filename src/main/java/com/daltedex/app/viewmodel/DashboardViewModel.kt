/*
 * Loads dashboard data when created and again each time recargarCuandoCambien calls back. It also
 * passes session details from AuthManager straight through to the UI.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.DashboardData
import com.daltedex.app.repository.DashboardRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * DashboardViewModel — carga el dashboard y expone los datos de sesión.
 */
class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    private val repository  = DashboardRepository(application)
    private val authManager = AuthManager(application)

    private val _state = MutableStateFlow<UiState<DashboardData>>(UiState.Loading)
    val state: StateFlow<UiState<DashboardData>> = _state

    init {
        cargar()
        // Reloads go through the same cargar path as the first load, so they follow the same
        // Loading and error rules.
        recargarCuandoCambien(this) { cargar() }
    }

    fun cargar() {
        viewModelScope.launch {
            // Loading is shown only when there is no data yet. With an Ok state, the old data
            // stays visible until the new result replaces it. With an Error state, the screen
            // first switches to Loading.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                val resultado = aUiState(repository.dashboard())
                // Anota la fecha "hoy" que devuelve el backend.
                if (resultado is UiState.Ok) Reloj.anotar(resultado.data.hoy)
                // An Error result is stored as it is and leaves Reloj untouched.
                resultado
            }
            catch (e: Exception) { UiState.Error(e.mensajeAmigable()) }
        }
    }

    // ─── Datos de sesión para la UI ──────
    fun nombre()         = authManager.nombre()
    fun rol()            = authManager.rol()
    fun rolNombre()      = authManager.rolNombre()
    fun empresaNombre()  = authManager.empresaNombre()
    /**
     * Capability checks are answered by AuthManager alone, with no network call here.
     */
    fun puede(capacidad: String) = authManager.puede(capacidad)

    fun logout() = authManager.logout()
}
