/*
 * Holds the loan list screen's state. cargar fetches rows for the selected status and publishes
 * Loading, Ok or Error through state. The search text stays local and is applied by filtrar, so
 * typing never refetches, while cambiarEstado does.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.PrestamoFila
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Lista de préstamos con filtro por estado y búsqueda por cliente o número. */
class PrestamosViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val auth = AuthManager(app)

    private val _state = MutableStateFlow<UiState<List<PrestamoFila>>>(UiState.Loading)
    val state: StateFlow<UiState<List<PrestamoFila>>> = _state

    private val _estado = MutableStateFlow("activo")   // en blanco: sin filtro de estado
    val estado: StateFlow<String> = _estado

    private val _busqueda = MutableStateFlow("")
    val busqueda: StateFlow<String> = _busqueda

    /** Permiso para crear préstamos. */
    val puedeCrear: Boolean get() = auth.puede("prestamos.editar")

    private var cargaJob: Job? = null

    init { cargar()
        recargarCuandoCambien { cargar() } }

    fun cargar() {
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            // Data already on screen stays visible during a refresh; Loading only replaces an
            // empty or error state.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                // A blank status becomes null, so "" asks for every loan.
                aUiState(repo.panelPrestamos(_estado.value.ifBlank { null }))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    fun cambiarEstado(nuevo: String) { _estado.value = nuevo; cargar() }
    fun buscar(t: String) { _busqueda.value = t }

    fun filtrar(lista: List<PrestamoFila>): List<PrestamoFila> {
        // Surrounding spaces are ignored, so " 12 " matches num "P-0123"; a null cliente or num
        // counts as empty and never matches.
        val q = _busqueda.value.trim()
        if (q.isEmpty()) return lista
        return lista.filter {
            (it.cliente ?: "").contains(q, ignoreCase = true) ||
                (it.num ?: "").contains(q, ignoreCase = true)
        }
    }
}
