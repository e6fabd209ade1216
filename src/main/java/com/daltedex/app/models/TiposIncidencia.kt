package com.daltedex.app.models

/**
 * Los tipos de problema que un cobrador puede reportar.
 *
 * Es un object (singleton): solo hay una misma lista para todos.
 */
object TiposIncidencia {

    /** Todos los tipos posibles: (clave, nombre visible). */
    val TODOS: List<Pair<String, String>> = listOf(
        "direccion" to "La dirección está mal",
        "mudado" to "El cliente se mudó",
        "telefono" to "El teléfono no contesta",
        "cliente" to "Problema con el cliente",
        "seguridad" to "Zona insegura",
        "sistema" to "Algo falla en el sistema",
        "otro" to "Otra cosa"
    )

    /** Nombre bonito de una clave; si no la conoce, 'Otra cosa'. */
    fun nombre(tipo: String?): String =
        TODOS.firstOrNull { it.first == tipo }?.second ?: "Otra cosa"
}
