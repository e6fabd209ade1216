/*
 * Pairs the session token with the user returned after login.
 */
package com.daltedex.app.models

data class LoginData(
    val token: String,
    val usuario: Usuario
)
