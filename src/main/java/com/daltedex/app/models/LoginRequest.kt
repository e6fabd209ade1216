/*
 * Holds the usuario and clave pair that a login call sends.
 */
package com.daltedex.app.models

data class LoginRequest(
    val usuario: String,
    val clave: String
)
