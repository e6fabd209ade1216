/*
 * Holds the request list for the current status filter and reloads it both when the filter changes
 * and when recargarCuandoCambien triggers. The filter starts blank, and the first successful load
 * replaces it with a default chosen from the response. Errors are turned into UiState.Error with a
 * friendly message.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.SolicitudesData
import com.daltedex.app.repository.SolicitudesRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Listado de solicitudes con recarga vía Refresco y filtro por estado. */
class SolicitudesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = SolicitudesRepository(app)

    private val _state = MutableStateFlow<UiState<SolicitudesData>>(UiState.Loading)
    val state: StateFlow<UiState<SolicitudesData>> = _state

    private val _filtro = MutableStateFlow("") // "" = aún no se eligió (se decide tras la primera carga)
    val filtro: StateFlow<String> = _filtro

    private var cargaJob: Job? = null

    init {
        cargar()
        recargarCuandoCambien(this) { cargar() }
    }

    /**
     * The new filter is set before reloading so cargar reads it.
     */
    fun filtrar(estado: String) { _filtro.value = estado; cargar() }

    fun cargar() {
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading // spinner solo la 1.ª vez, luego refresco silencioso
            _state.value = try {
                // A blank filter is queried as "todas".
                var r = repo.lista(_filtro.value.ifBlank { "todas" }).aUiState()
                // Filtro por defecto: "pendiente" si puede aprobar y hay pendientes; si no, "todas".
                if (_filtro.value.isBlank() && r is UiState.Ok) {
                    // For example, puedeAprobar true with 3 pending gives "pendiente" and a second
                    // request for that list; otherwise the "todas" result already fetched is kept.
                    _filtro.value = if (r.data.puedeAprobar && r.data.pendientes > 0) "pendiente" else "todas"
                    if (_filtro.value == "pendiente") r = repo.lista("pendiente").aUiState()
                }
                r
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }
}
