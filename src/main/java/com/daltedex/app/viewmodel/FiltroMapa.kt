/*
 * Map filter choices, each with the label shown to the user.
 */
package com.daltedex.app.viewmodel

/** Filtros del mapa con su etiqueta visible. */
enum class FiltroMapa(val etiqueta: String) {
    TODOS("Todos"),
    VENCIDOS("Con atraso"),
    AL_DIA("Al día")
}
