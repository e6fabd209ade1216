/*
 * Gson-mapped user with optional empresa and sucursal ids, a permisos list, and role flags
 * computed from rol.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class Usuario(
    @SerializedName("id") val id: Int,
    @SerializedName("empresa_id") val empresaId: Int? = null,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("usuario") val usuario: String,
    @SerializedName("rol") val rol: String,
    @SerializedName("rol_nombre") val rolNombre: String? = null,
    @SerializedName("empresa_nombre") val empresaNombre: String? = null,
    @SerializedName("sucursal_id") val sucursalId: Int? = null,
    @SerializedName("permisos") val permisos: List<String> = emptyList()
) {
    /**
     * Exact, case-sensitive match, so a value like "SuperAdmin" yields false.
     */
    val esSuperadmin get() = rol == "superadmin"
    /**
     * Recomputed on every access; a rol other than these two leaves both flags false.
     */
    val esCobrador get() = rol == "cobrador"
}
