package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── USUARIOS ──────────────────────────────────────────────────────────────────

data class NuevoUsuarioRequest(
    @SerializedName("apellido_paterno") val apellidoPaterno: String,
    @SerializedName("apellido_materno") val apellidoMaterno: String,
    @SerializedName("nombres")          val nombres: String,
    @SerializedName("usuario")          val usuario: String,
    @SerializedName("clave")            val clave: String,
    @SerializedName("rol")              val rol: String,
    @SerializedName("dni")              val dni: String? = null,
    @SerializedName("telefono")         val telefono: String? = null,
    @SerializedName("direccion")        val direccion: String? = null,
    @SerializedName("id")               val id: Int? = null,
    @SerializedName("tipo_documento")   val tipoDocumento: String? = null,
)
