/*
 * Creates a new company and exposes the new company's id so the screen can navigate to it. After a
 * successful create, the id is stored in a state flow. The screen must call yaNavego once it has
 * navigated, which clears the id.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * # Alta de una nueva empresa (tenant)
 *
 * Crear una empresa produce un **resultado** (su id), no solo un “ok”. Por eso
 * se guarda el id creado para que la pantalla pueda navegar y llamar a
 * [yaNavego] después.
 */
class SaNuevaEmpresaViewModel(app: Application) : SaBaseViewModel(app) {

    /** Id de la empresa recién creada; la pantalla lo lee para navegar. */
    private val _creada = MutableStateFlow<Int?>(null)
    val creada: StateFlow<Int?> = _creada

    init {
        cargarCatalogos()
    }

    fun crear(datos: Map<String, Any>) {
        // The value passed to the recargar callback is the creation result, and its empresaId
        // becomes the creada value.
        accion(luego = { _creada.value = it.empresaId }) { repo.crearEmpresa(datos) }
    }

    /** Tras navegar, se resetea la referencia. */
    fun yaNavego() {
        // Clearing the id stops a screen that collects the flow again from navigating a second
        // time.
        _creada.value = null
    }
}
