/*
 * Wraps a Configuracion together with the puede_editar flag from the same JSON response.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class ConfiguracionData(
    @SerializedName("configuracion") val configuracion: Configuracion = Configuracion(),
    @SerializedName("puede_editar") val puedeEditar: Boolean = false
)
