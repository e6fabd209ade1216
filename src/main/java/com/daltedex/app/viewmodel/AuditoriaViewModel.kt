/*
 * Loads audit records one page at a time through the inherited cargarCon. Search text, action
 * filter and page number are kept as state that every reload reads.
 */
package com.daltedex.app.viewmodel

import android.app.Application

import com.daltedex.app.models.AuditoriaData

class AuditoriaViewModel(app: Application) : OficinaViewModel<AuditoriaData>(app) {
    private var accionFiltro: String? = null
    private var buscar: String? = null
    private var pagina = 1
    init { cargar() }

    override fun cargar() = cargarCon { repo.auditoria(buscar, accionFiltro, pagina) }

    /** Filtros server-side (se reinician a la página 1) y recarga. */
    fun filtrar(texto: String, accion: String?) {
        // Whitespace-only text becomes null, so no search term is passed.
        buscar = texto.trim().ifBlank { null }
        accionFiltro = accion
        pagina = 1
        _datos.value = UiState.Loading
        cargar()
    }

    fun irPagina(p: Int) {
        // Pages below 1 are clamped, so irPagina(0) loads page 1.
        pagina = p.coerceAtLeast(1)
        _datos.value = UiState.Loading
        cargar()
    }
}
