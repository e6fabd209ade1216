/*
 * Backs the Oficina list screens with two observable states: the list load in datos and the dialog
 * or action outcome in form. Each subclass implements cargar by passing its repository call to
 * cargarCon. Create, edit and confirm actions go through accion, which blocks repeat taps and, on
 * success, reloads the list through cargar and calls Refresco.avisar. After showing a result, the
 * screen calls limpiar to return form to Idle.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * ViewModel base de las pantallas de la Oficina: carga un listado y ejecuta
 * acciones CRUD genericas.
 *
 *  - [datos]: estado de carga del listado.
 *  - [form]: estado de los dialogos de alta/edicion/confirmacion.
 */
abstract class OficinaViewModel<T>(app: Application) : AndroidViewModel(app) {

    protected val repo = AdminRepository(app)

    protected val _datos = MutableStateFlow<UiState<T>>(UiState.Loading)
    val datos: StateFlow<UiState<T>> = _datos

    protected val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    private var cargaJob: Job? = null

    /** Recarga el listado. Cada ViewModel lo implementa con su llamada. */
    abstract fun cargar()

    fun limpiar() { _form.value = FormState.Idle }

    /** Carga un listado con su estado asociado. El [llamada] es la llamada al repositorio. */
    protected fun cargarCon(llamada: suspend () -> Response<ApiEnvelope<T>>) {
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            // Loading is shown only before the first successful load; a later reload keeps the
            // current list visible until the new result replaces it.
            if (_datos.value !is UiState.Ok) _datos.value = UiState.Loading
            _datos.value = try {
                // aUiState turns the response into Ok or Error; a thrown exception becomes an
                // Error with a user-facing message instead.
                llamada().aUiState()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiState.Error(e.mensajeAmigable())
            }
        }
    }

    /**
     * Ejecuta una accion con el patron CRUD habitual. Evita dobles toques y, si
     * sale bien, recarga el listado y avisa. [llamada] realiza la peticion.
     */
    protected fun <R> accion(exito: String?, llamada: suspend () -> Response<ApiEnvelope<R>>) {
        // While an action is in Guardando, further calls are ignored, so a double tap does not
        // send the request twice.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                val resp = llamada()
                // On Ok, the message is exito if given, otherwise the server's message, otherwise
                // "Listo."; any other state returns the form to Idle.
                when (val r = resp.aUiState()) {
                    is UiState.Ok -> { cargar(); Refresco.avisar(); FormState.Ok(exito ?: resp.body()?.message ?: "Listo.") }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }
}
