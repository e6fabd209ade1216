/*
 * Holds a client's id, name and optional dni and cobrador as mapped from JSON; absent id and
 * nombre default to 0 and empty.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class ClienteParaSolicitud(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("nombre") val nombre: String = "",
    @SerializedName("dni") val dni: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null
)
