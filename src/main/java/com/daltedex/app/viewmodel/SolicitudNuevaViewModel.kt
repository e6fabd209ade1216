/*
 * Loads the client list once at creation, evaluates a chosen client on demand, and validates and
 * submits a new request, each through its own StateFlow so the screen can observe them separately.
 * Evaluation and submission run as independent coroutines in viewModelScope, and exceptions from
 * the repository become UiState.Error or FormState.Error with a friendly message. A successful
 * submission stores the new id in creada and calls Refresco.avisar(); limpiar returns the form to
 * Idle afterwards.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.models.ClienteParaSolicitud
import com.daltedex.app.models.Evaluacion
import com.daltedex.app.models.NuevaSolicitudRequest
import com.daltedex.app.repository.SolicitudesRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Formulario de solicitud nueva: clientes + evaluación + envío. */
class SolicitudNuevaViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = SolicitudesRepository(app)

    private val _clientes = MutableStateFlow<UiState<List<ClienteParaSolicitud>>>(UiState.Loading)
    val clientes: StateFlow<UiState<List<ClienteParaSolicitud>>> = _clientes

    private val _evaluacion = MutableStateFlow<UiState<Evaluacion>?>(null) // null = aún sin evaluar
    val evaluacion: StateFlow<UiState<Evaluacion>?> = _evaluacion
    private var evaluacionJob: Job? = null

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form
    private val _creada = MutableStateFlow<Int?>(null) // id de la solicitud creada
    val creada: StateFlow<Int?> = _creada

    init { cargarClientes() }

    /** Carga los clientes a elegir; ErrorCarga la vuelve a llamar al reintentar. */
    fun cargarClientes() {
        viewModelScope.launch {
            _clientes.value = UiState.Loading
            _clientes.value = try { repo.clientes().aUiState() } catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    fun evaluar(clienteId: Int) {
        // A non-positive id, such as an unselected client, clears any earlier evaluation instead
        // of querying.
        evaluacionJob?.cancel()
        if (clienteId <= 0) { _evaluacion.value = null; return }
        evaluacionJob = viewModelScope.launch {
            _evaluacion.value = UiState.Loading
            _evaluacion.value = try { repo.evaluar(clienteId).aUiState() } catch (e: CancellationException) { throw e } catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    fun enviar(clienteId: Int, monto: String, modalidad: String, cuotas: String, tasa: String, motivo: String) {
        // A submission already saving makes repeated calls return without a second request.
        if (_form.value is FormState.Guardando) return
        // Commas count as decimal points, so "1500,5" becomes 1500.5; unparseable text becomes 0.0
        // and is rejected by the amount check.
        val m = monto.replace(",", ".").toDoubleOrNull() ?: 0.0
        val c = cuotas.toIntOrNull() ?: 0
        // A blank rate stays null because the rate is optional; non-blank text that fails to parse
        // is also null, which the last check below tells apart.
        val t = tasa.replace(",", ".").let { if (it.isBlank()) null else it.toDoubleOrNull() }
        when {
            // Checks run in this order and only the first failure is reported; nothing is sent
            // while any fails.
            clienteId <= 0 -> { _form.value = FormState.Error("Elige al cliente."); return }
            m <= 0 -> { _form.value = FormState.Error("Escribe el monto que pide."); return }
            c <= 0 -> { _form.value = FormState.Error("Escribe el número de cuotas."); return }
            tasa.isNotBlank() && t == null -> { _form.value = FormState.Error("El interés debe ser un número."); return }
        }
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                // The reason is trimmed, and a blank reason is sent as null.
                val body = NuevaSolicitudRequest(clienteId, m, modalidad, c, t, motivo.trim().takeIf { it.isNotBlank() })
                // Any result other than Ok or Error, such as Loading, leaves the form Idle.
                when (val r = repo.crear(body).aUiState()) {
                    is UiState.Ok -> { _creada.value = r.data.id; Refresco.avisar(); FormState.Ok("Solicitud enviada.") }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) { FormState.Error(mensajeAmigable(e)) }
        }
    }

    /**
     * Resets only the form status; creada keeps the last created id.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
