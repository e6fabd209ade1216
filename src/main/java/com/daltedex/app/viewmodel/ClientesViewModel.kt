/*
 * Holds the admin client list as a UiState flow and the search text as a second flow. cargar
 * fetches the list from AdminRepository when the ViewModel is created and again whenever a change
 * is announced. The screen then passes the loaded list to filtrar, which applies the current
 * search text without fetching again.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.ClienteFila
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Lista de clientes para modo admin, cargada desde el panel de [AdminRepository].
 * La búsqueda filtra localmente sobre la lista ya cargada (nombre, DNI o teléfono).
 */
class ClientesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val auth = AuthManager(app)

    private val _state = MutableStateFlow<UiState<List<ClienteFila>>>(UiState.Loading)
    val state: StateFlow<UiState<List<ClienteFila>>> = _state

    private val _busqueda = MutableStateFlow("")
    val busqueda: StateFlow<String> = _busqueda

    init {
        cargar()
        // La lista se recarga sola cuando se avisa de un cambio.
        recargarCuandoCambien(this) { cargar() }
    }

    /** Si el usuario puede editar clientes (muestra "Nuevo cliente"). */
    val puedeCrear: Boolean get() = auth.puede("clientes.editar")

    fun cargar() {
        viewModelScope.launch {
            // Loading is shown only before the first successful load, so a later reload keeps the
            // current list on screen until the new result or an error replaces it.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                aUiState(repo.panelClientes())
            } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
        }
    }

    /**
     * Only stores the text; the screen must call filtrar again with the loaded list for the new
     * text to take effect.
     */
    fun buscar(t: String) { _busqueda.value = t }

    /** Filtra por nombre, DNI o teléfono (búsqueda en memoria, case-insensitive). */
    fun filtrar(lista: List<ClienteFila>): List<ClienteFila> {
        // Text made only of spaces counts as empty, and the list comes back unchanged; a null DNI
        // or phone is read as "", so it never matches a non-empty query, e.g. "lop" matches the
        // name "López" regardless of case.
        val q = _busqueda.value.trim()
        if (q.isEmpty()) return lista
        return lista.filter {
            it.nombre.contains(q, true) || (it.dni ?: "").contains(q, true) || (it.telefono ?: "").contains(q, true)
        }
    }
}
