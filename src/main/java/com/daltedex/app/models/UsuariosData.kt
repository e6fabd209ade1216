package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ============================================================
// UsuariosData — Datos de usuarios y roles
// ============================================================

data class UsuariosData(
    @SerializedName("usuarios")
    val usuarios: List<UsuarioLista> = emptyList(),
    @SerializedName("roles")
    val roles: List<RolOpcion> = emptyList()
)
