/*
 * Loads one cash operation by its reference and exposes loading, result or error through state.
 * The reference is remembered, so calling cargar() with no argument reloads the same operation.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.models.OperacionCaja
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Carga una operacion de caja por referencia. */
class OperacionCajaViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val _state = MutableStateFlow<UiState<OperacionCaja>>(UiState.Loading)
    val state: StateFlow<UiState<OperacionCaja>> = _state
    private var ref: String = ""

    /**
     * The default argument is read at call time, so it takes the reference stored by the previous
     * call.
     */
    fun cargar(r: String = ref) {
        ref = r
        viewModelScope.launch {
            // Unlike the base list ViewModel, every load shows Loading, including refreshes.
            _state.value = UiState.Loading
            _state.value = try {
                repo.cajaOperacion(r).aUiState()
            } catch (e: Exception) {
                UiState.Error(e.mensajeAmigable())
            }
        }
    }
}
