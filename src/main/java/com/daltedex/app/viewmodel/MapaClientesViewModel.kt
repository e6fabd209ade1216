/*
 * Loads the client portfolio for the map into a state flow, along with a display filter and, for
 * admins, a selected collector whose id scopes the repository query. On construction it starts the
 * first load, fetches the collector list for admins only, and reloads when data change. Changing
 * the collector reloads the data, while changing the filter only updates its own state.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.models.CobradorFila
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MapaClientesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val auth = AuthManager(app)
    // ADMIN: elige a qué cobrador mostrar.
    val esCobrador = auth.esCobrador()

    private val _state = MutableStateFlow<UiState<List<ClienteCartera>>>(UiState.Loading)
    val state: StateFlow<UiState<List<ClienteCartera>>> = _state
    private val _filtro = MutableStateFlow(FiltroMapa.TODOS)
    val filtro: StateFlow<FiltroMapa> = _filtro
    // solo ADMIN: lista de cobradores activos para filtrar el mapa
    private val _cobradores = MutableStateFlow<List<CobradorFila>>(emptyList())
    val cobradores: StateFlow<List<CobradorFila>> = _cobradores
    private val _cobradorId = MutableStateFlow(0)
    val cobradorId: StateFlow<Int> = _cobradorId

    private var cargaJob: Job? = null

    init {
        cargar()
        if (!esCobrador) cargarCobradores()
        // recarga cuando cambian los datos
        recargarCuandoCambien(this) { cargar() }
    }

    fun cargar() {
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            // Loading is shown only until a first success, so later refreshes keep the current
            // list visible.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                aUiState(repo.misClientes(cobradorId = _cobradorId.value))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
        }
    }

    private fun cargarCobradores() {
        viewModelScope.launch {
            // Any failure or missing body leaves the list unchanged; only rows with activo == 1
            // are kept.
            runCatching { repo.panelCobradores() }.getOrNull()?.body()?.data
                ?.let { l -> _cobradores.value = l.filter { it.activo == 1 } }
        }
    }

    /**
     * Triggers no reload; the loaded list stays as it is.
     */
    fun cambiarFiltro(f: FiltroMapa) { _filtro.value = f }

    /** Cambia el cobrador filtrado y recarga el mapa. */
    fun cambiarCobrador(id: Int) {
        // Repeated selection of the same id returns early and sends no second request.
        if (_cobradorId.value == id) return
        // Set before cargar so the launched load reads the new id.
        _cobradorId.value = id
        cargar()
    }
}
