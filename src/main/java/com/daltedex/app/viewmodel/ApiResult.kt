/*
 * Turns Retrofit responses that wrap the backend envelope into UiState, checking in order: HTTP
 * status and body presence, the envelope's success flag, then non-null data. Ok is returned only
 * when all three pass. Throwables get a separate fallback text.
 */
package com.daltedex.app.viewmodel

import com.daltedex.app.models.ApiEnvelope
import com.google.gson.Gson
import com.google.gson.JsonObject

import retrofit2.Response

/**
 * Convierte la respuesta HTTP de Retrofit en un [UiState] listo para pintar.
 * Acepta el sobre `{ success, data, message }` del backend.
 */
fun <T> Response<ApiEnvelope<T>>.aUiState(): UiState<T> {
    val cuerpo = body()
    // A successful status with a null body also lands here, so a 204 becomes "Error del servidor
    // (204)".
    if (!isSuccessful || cuerpo == null) {
        val mensaje = when (code()) {
            // A 401 always shows this fixed text and ignores any server message.
            401 -> "Tu sesión expiró. Vuelve a iniciar sesión."
            403 -> mensajeDelServidor() ?: "No tienes permiso para hacer esto."
            else -> mensajeDelServidor() ?: "Error del servidor (${code()})."
        }
        return UiState.Error(mensaje)
    }
    if (!cuerpo.success) {
        return UiState.Error(cuerpo.message ?: "No se pudo completar la operación.")
    }
    return cuerpo.data?.let { UiState.Ok(it) } ?: UiState.Error("El servidor no devolvió datos.")
}

/**
 * Lee el campo "message" del cuerpo de error del sobre `{ success, data, message }`.
 * Best-effort: si el cuerpo no es JSON o no trae message, devuelve null.
 */
private fun Response<*>.mensajeDelServidor(): String? = try {
    val raw = errorBody()?.string()
    if (raw.isNullOrBlank()) null
    else Gson().fromJson(raw, JsonObject::class.java)
        ?.get("message")?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotBlank() }
} catch (e: Exception) {
    // Catches non-JSON text, JSON that is not an object, and a non-string message, so each falls
    // back to the generic text.
    null
}

/**
 * Mensaje legible para cualquier Throwable (red caída, timeout, SSL…):
 * el mensaje localizado o, si no hay, uno genérico de conexión.
 */
fun Throwable.mensajeAmigable(): String =
    localizedMessage ?: "Error de conexión. Revisa tu internet."

/** Forma de función de [aUiState], como la llaman los ViewModels: `aUiState(resp)`. */
@JvmName("aUiStateDe")
fun <T> aUiState(resp: Response<ApiEnvelope<T>>): UiState<T> = resp.aUiState()

/** Forma de función de [mensajeAmigable]: `mensajeAmigable(e)`. */
@JvmName("mensajeAmigableDe")
fun mensajeAmigable(e: Throwable): String = e.mensajeAmigable()
