/*
 * Models a form's save lifecycle: idle, saving, then a success or error message.
 */
package com.daltedex.app.viewmodel

// Estado de un formulario.
sealed class FormState {
    object Idle : FormState()
    object Guardando : FormState()
    data class Ok(val mensaje: String) : FormState()
    data class Error(val mensaje: String) : FormState()
}
