/*
 * Loads the cash history for a window that ends today and spans the last dias days, optionally
 * narrowed to one category. The result is published as a UiState. The first load runs from init.
 * Changing days or category updates the filter first and then reloads, because cargar reads the
 * current filter values.
 */
package com.daltedex.app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.daltedex.app.models.HistorialCajaData
import com.daltedex.app.repository.AdminRepository

import java.time.LocalDate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Historial de caja de los últimos días, con filtro por categoría.
class HistorialCajaViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)

    private val _state = MutableStateFlow<UiState<HistorialCajaData>>(UiState.Loading)
    val state: StateFlow<UiState<HistorialCajaData>> = _state

    private val _dias = MutableStateFlow(30)
    val dias: StateFlow<Int> = _dias

    // Filtro por categoría (vacío = todas).
    private val _categoria = MutableStateFlow("")
    val categoria: StateFlow<String> = _categoria

    private var cargaJob: Job? = null

    init {
        cargar()
    }

    fun cargar() {
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            // During a reload, data already shown stays visible; only the first load or an earlier
            // error switches to Loading.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            val hasta = LocalDate.now()
            // With the default 30, the window runs from 30 days before today up to today, and both
            // dates are sent as ISO strings.
            val desde = hasta.minusDays(_dias.value.toLong())
            // A blank filter is sent as null, so no category is applied.
            val cat = _categoria.value.ifBlank { null }
            _state.value = try {
                aUiState(repo.historialCaja(desde.toString(), hasta.toString(), categoria = cat))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
        }
    }

    fun verDias(d: Int) {
        // Choosing the day count already in use does not trigger a reload.
        if (_dias.value == d) return
        _dias.value = d
        cargar()
    }

    fun verCategoria(c: String) {
        // Choosing the active category again clears the filter and goes back to all categories.
        _categoria.value = if (_categoria.value == c) "" else c
        cargar()
    }
}
