package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ============================================================
// UsuarioLista — Usuario de la lista (vista simplificada)
// ============================================================

data class UsuarioLista(
    @SerializedName("id")
    val id: Int,
    @SerializedName("usuario")
    val usuario: String,
    @SerializedName("nombre")
    val nombre: String,
    @SerializedName("rol")
    val rol: String,
    @SerializedName("rol_nombre")
    val rolNombre: String? = null,
    @SerializedName("activo")
    val activo: Int = 1,
    @SerializedName("telefono")
    val telefono: String? = null,
    @SerializedName("confidencialidad_firmada_en")
    val confidencialidadFirmadaEn: String? = null
)
