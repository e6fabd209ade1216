/*
 * Loads the branch list into the inherited OficinaViewModel state on creation, and routes saves
 * and per-branch actions through its accion helper.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import com.daltedex.app.models.Sucursal

/** Pantalla: Gestionar sucursales. Crear/editar y acciones sobre una sucursal. */
class SucursalesViewModel(app: Application) : OficinaViewModel<List<Sucursal>>(app) {
    init { cargar() }

    override fun cargar() = cargarCon { repo.sucursales() }

    fun guardar(id: Int, nombre: String, direccion: String, telefono: String) {
        // An id of 0 means a new branch; it only changes the message, since the same repository
        // call handles both cases.
        accion(if (id == 0) "Sucursal creada." else "Datos de la sucursal actualizados.") {
            repo.guardarSucursal(id, nombre.trim(), direccion.trim(), telefono.trim())
        }
    }

    fun accionSobre(id: Int, que: String) =
        accion(null) { repo.accionSucursal(id, que) }
}
