/*
 * Loads the audit log page by page using the filters in _filtros. pedir builds the query map,
 * calls repo.auditoria through aUiState, and then either replaces or extends _registros. Each
 * pedir cancels the previous Job held in pedido, so only the newest request can update state.
 * datos holds the latest page metadata and cargandoMas marks an append in progress. An error on a
 * later page goes to the inherited _form, so it does not replace datos.
 */
package com.daltedex.app.viewmodel

import android.app.Application

import androidx.lifecycle.viewModelScope

import com.daltedex.app.models.SaAuditoria
import com.daltedex.app.models.SaRegistroAuditoria

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Bitácora de auditoría global con filtros y paginación. Si falla una página
 * posterior a la primera, se avisa sin tumbar la lista ya cargada.
 */
class SaAuditoriaViewModel(app: Application) : SaBaseViewModel(app) {

    private val _datos = MutableStateFlow<UiState<SaAuditoria>>(UiState.Loading)
    val datos: StateFlow<UiState<SaAuditoria>> = _datos

    private val _registros = MutableStateFlow<List<SaRegistroAuditoria>>(emptyList())
    val registros: StateFlow<List<SaRegistroAuditoria>> = _registros

    private val _filtros = MutableStateFlow(SaFiltrosAuditoria())
    val filtros: StateFlow<SaFiltrosAuditoria> = _filtros

    private val _cargandoMas = MutableStateFlow(false)
    val cargandoMas: StateFlow<Boolean> = _cargandoMas

    private var pedido: Job? = null

    init {
        cargar()
    }

    /**
     * Setting Loading first makes the page-1 reload show the loading state rather than keep the
     * previous result on screen.
     */
    fun filtrar(f: SaFiltrosAuditoria) {
        _filtros.value = f
        _datos.value = UiState.Loading
        cargar()
    }

    fun cargar() = pedir(1)

    fun cargarMas() {
        // Works only after a page has loaded. For example, pagina 2 of paginas 5 asks for page 3,
        // while page 5 of 5, or an append already running, does nothing.
        val d = (_datos.value as? UiState.Ok)?.data ?: return
        if (d.pagina < d.paginas && !_cargandoMas.value) pedir(d.pagina + 1)
    }

    private fun pedir(pagina: Int) {
        pedido?.cancel()
        pedido = viewModelScope.launch {
            // A page-1 reload over data that is already shown keeps that data visible instead of
            // switching to Loading.
            if (pagina == 1 && _datos.value !is UiState.Ok) _datos.value = UiState.Loading
            _cargandoMas.value = pagina > 1
            val f = _filtros.value
            val r = try {
                aUiState(
                    repo.auditoria(
                        buildMap {
                            put("p", pagina.toString())
                            if (f.texto.isNotBlank()) put("texto", f.texto.trim())
                            if (f.accion.isNotBlank()) put("accion", f.accion)
                            if (f.empresa > 0) put("empresa", f.empresa.toString())
                            if (f.desde.isNotBlank()) put("desde", f.desde.trim())
                            if (f.hasta.isNotBlank()) put("hasta", f.hasta.trim())
                        }
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so that a request cancelled by a newer pedir ends quietly instead of
                // being reported as an error.
                throw e
            } catch (e: Exception) {
                UiState.Error(e.mensajeAmigable())
            }
            if (r is UiState.Ok) {
                // Page 1 replaces the list, and later pages are appended to it.
                _registros.value = if (pagina == 1) r.data.registros else _registros.value + r.data.registros
                _datos.value = r
            } else if (pagina > 1 && r is UiState.Error) {
                // A failed later page keeps the loaded list and datos, and reports the error
                // through the form state.
                _form.value = FormState.Error(r.message)
            } else {
                _datos.value = r
            }
            _cargandoMas.value = false
        }
    }
}
