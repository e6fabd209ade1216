/*
 * Request body that sets the activo flag of the user with this id.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class EstadoUsuarioRequest(
    @SerializedName("id")     val id: Int,
    @SerializedName("activo") val activo: Boolean
)
