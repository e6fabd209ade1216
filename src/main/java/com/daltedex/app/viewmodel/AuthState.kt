/*
 * The closed set of login states, so every when over AuthState must handle each case.
 * RegistroGoogle carries the prefilled sign-up data, plus flags for an in-progress submit and a
 * failed one.
 */
package com.daltedex.app.viewmodel

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    object Success : AuthState()
    data class Error(val message: String) : AuthState()
    // Google autenticó pero el correo aún no está registrado → datos precargados
    // para el formulario de registro.
    data class RegistroGoogle(
        val idToken: String,
        val email: String,
        val nombres: String,
        val apellidos: String,
        val dias: Int,
        val plan: String,
        val enviando: Boolean = false,   // registro en curso
        val error: String? = null,       // error al registrar
    ) : AuthState()
}
