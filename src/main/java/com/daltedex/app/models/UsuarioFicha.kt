package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ============================================================
// UsuarioFicha — Ficha de usuario
// ============================================================

data class UsuarioFicha(
    @SerializedName("id")
    val id: Int,
    @SerializedName("usuario")
    val usuario: String = "",
    @SerializedName("rol")
    val rol: String = "",
    @SerializedName("apellido_paterno")
    val apellidoPaterno: String = "",
    @SerializedName("apellido_materno")
    val apellidoMaterno: String = "",
    @SerializedName("nombres")
    val nombres: String = "",
    @SerializedName("tipo_documento")
    val tipoDocumento: String = "DNI",
    @SerializedName("dni")
    val dni: String = "",
    @SerializedName("telefono")
    val telefono: String = "",
    @SerializedName("direccion")
    val direccion: String = "",
    @SerializedName("activo")
    val activo: Boolean = true,
    @SerializedName("es_yo")
    val esYo: Boolean = false,
    @SerializedName("confidencialidad_firmada_en")
    val confidencialidadFirmadaEn: String? = null,
    @SerializedName("confidencialidad_disponible")
    val confidencialidadDisponible: Boolean = false
)
