/*
 * The state of a screen's data: still loading, loaded (data), or failed with a readable message.
 */
package com.daltedex.app.viewmodel

sealed class UiState<out T> {
    object Loading : UiState<Nothing>()
    data class Ok<T>(val data: T) : UiState<T>()
    data class Error(val message: String) : UiState<Nothing>()
}
