/*
 * Dotted permission codes, each an area followed by an action, kept as compile-time constants so
 * checks compare against one shared spelling of each string.
 */
package com.daltedex.app.models

/** Códigos de permiso. */
object Permisos {
    const val PAGOS_REGISTRAR = "pagos.registrar"
    const val PAGOS_CORREGIR = "pagos.corregir"
    const val CLIENTES_EDITAR = "clientes.editar"
    const val CLIENTES_ELIMINAR = "clientes.eliminar"
    const val CLIENTES_VER = "clientes.ver"
    const val PRESTAMOS_EDITAR = "prestamos.editar"
    const val PRESTAMOS_VER = "prestamos.ver"
    const val RUTA_PROPIA = "ruta.propia"
    const val REPORTES_VER = "reportes.ver"
    const val CAJA_VER = "caja.ver"
    const val INCIDENCIAS_RESOLVER = "incidencias.resolver"
    const val USUARIOS_GESTIONAR = "usuarios.gestionar"
}
