/*
 * Holds a Google login reply: a non-null registro_requerido flag, with every other field nullable.
 */
package com.daltedex.app.models

data class GoogleLoginData(
    val registro_requerido: Boolean,
    val token: String?,
    val usuario: Usuario?,
    val email: String?,
    val nombres: String?,
    val apellidos: String?,
    val prueba_dias: Int?,
    val prueba_plan: String?
)
