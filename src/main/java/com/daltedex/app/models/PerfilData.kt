/*
 * User profile decoded by Gson from snake_case keys: identity, username, role code with an
 * optional display name, company and branch names, and photo.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PerfilData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("nombre") val nombre: String = "",
    @SerializedName("nombre_completo") val nombreCompleto: String = "",
    @SerializedName("usuario") val usuario: String = "",
    @SerializedName("dni") val dni: String? = null,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("rol") val rol: String = "",
    @SerializedName("rol_nombre") val rolNombre: String? = null,
    @SerializedName("empresa_nombre") val empresaNombre: String? = null,
    @SerializedName("sucursal_nombre") val sucursalNombre: String? = null,
    @SerializedName("foto") val foto: String? = null
)
