/*
 * Drives the superadmin screen with two separate state flows: the profile, loaded from
 * DashboardRepository on creation, and the own-password form, sent through SuperadminRepository.
 * Both run in viewModelScope and turn exceptions into error states through mensajeAmigable, so the
 * UI only observes states. limpiarForm returns the form to Idle once a result has been shown.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.models.SuperadminData
import com.daltedex.app.repository.DashboardRepository
import com.daltedex.app.repository.SuperadminRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Controla la pantalla del SUPERADMINISTRADOR: carga sus datos y permite
 * cambiar su propia contrasena.
 */
class SuperadminViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DashboardRepository(application)
    private val gestion = SuperadminRepository(application)
    private val authManager = AuthManager(application)

    private val _state = MutableStateFlow<UiState<SuperadminData>>(UiState.Loading)
    val state: StateFlow<UiState<SuperadminData>> = _state

    // ---- Gestion de MI contrasena (superadministrador) ----
    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    init { cargar() }

    /** Carga el detalle del superadministrador. */
    fun cargar() {
        viewModelScope.launch {
            // Loading is shown only when no data is on screen yet; a reload over an Ok state keeps
            // the old data until the new result replaces it.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                repository.superadmin().aUiState()
            } catch (e: Exception) {
                UiState.Error(e.mensajeAmigable())
            }
        }
    }

    // ---- CAMBIAR MI CONTRASENA ----
    fun cambiarMiClave(actual: String, nueva: String, repetir: String) {
        // Calls made while a change is already Guardando are ignored.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                val resp = gestion.miClave(actual, nueva, repetir)
                // On Ok, the server message is used, or a default text if it is missing; an Error
                // keeps its message, and any other state falls back to Idle.
                when (val r = resp.aUiState()) {
                    is UiState.Ok -> FormState.Ok(
                        resp.body()?.message ?: "Tu contraseña quedó cambiada."
                    )
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    fun limpiarForm() { _form.value = FormState.Idle }

    // ---- Datos del usuario logueado ----
    fun nombre(): String = authManager.nombre()

    fun logout() = authManager.logout()
}
