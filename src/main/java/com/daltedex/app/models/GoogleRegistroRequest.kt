/*
 * Holds an ID token, signup fields and an acceptance flag, none defaulted.
 */
package com.daltedex.app.models

data class GoogleRegistroRequest(
    val id_token: String,
    val nombre_empresa: String,
    val nombres: String,
    val apellidos: String,
    val dni: String,
    val celular: String,
    val acepta: Boolean
)
