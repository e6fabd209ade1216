@file:JvmName("MapaClientesViewModelKt")

package com.daltedex.app.viewmodel

import com.daltedex.app.models.ClienteCartera

/** Filtra los clientes del mapa según el filtro elegido. */
fun filtrarParaMapa(todos: List<ClienteCartera>, filtro: FiltroMapa): List<ClienteCartera> = when (filtro) {
    FiltroMapa.TODOS -> todos
    FiltroMapa.VENCIDOS -> todos.filter { it.tieneVencido }
    // Complement of VENCIDOS, so the two split every list.
    FiltroMapa.AL_DIA -> todos.filter { !it.tieneVencido }
}
