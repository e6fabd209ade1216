/*
 * Loads one request's detail into a state flow and exposes a separate form flow for approving,
 * rejecting or voiding it. cargar stores the id that every later action uses, so it must be called
 * first. Each action sets Guardando, calls the repository and, on success, reloads the detail and
 * signals Refresco before reporting Ok.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.models.ResolverSolicitudRequest
import com.daltedex.app.models.SolicitudDetalle
import com.daltedex.app.repository.SolicitudesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Detalle de una solicitud. Tras resolverla (aprobar/rechazar) o anularla, vuelve a cargar. */
class SolicitudDetalleViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = SolicitudesRepository(app)

    private val _state = MutableStateFlow<UiState<SolicitudDetalle>>(UiState.Loading)
    val state: StateFlow<UiState<SolicitudDetalle>> = _state

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    /**
     * Stays 0 until cargar runs; aprobar, rechazar and anular all send this value.
     */
    private var id: Int = 0

    fun cargar(solicitudId: Int) {
        id = solicitudId
        viewModelScope.launch {
            // A reload keeps already shown Ok data on screen instead of switching back to Loading;
            // only a first load or one after an error shows Loading.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                repo.detalle(id).aUiState()
            } catch (e: Exception) {
                UiState.Error(e.mensajeAmigable())
            }
        }
    }

    fun aprobar(monto: String, cuotas: String, modalidad: String, tasa: String, comentario: String) {
        // Accepts a comma decimal, so "1500,50" becomes 1500.5; text that does not parse becomes
        // 0.0 and is rejected by the check below.
        val vMonto = monto.replace(",", ".").toDoubleOrNull() ?: 0.0
        val vCuotas = cuotas.toIntOrNull() ?: 0
        // A blank rate is sent as null, and so is non-numeric text.
        val vTasa = tasa.replace(",", ".").let { if (it.isBlank()) null else it.toDoubleOrNull() }
        if (vMonto <= 0.0 || vCuotas <= 0) {
            _form.value = FormState.Error("Revisa el monto y las cuotas que apruebas.")
            return
        }
        // A blank comment is sent as null rather than an empty string.
        enviar(ResolverSolicitudRequest(id, "aprobar", vMonto, vCuotas, modalidad, vTasa, comentario.trim().ifBlank { null }),
            "Solicitud aprobada. Ya se puede desembolsar.")
    }

    fun rechazar(comentario: String) {
        if (comentario.isBlank()) {
            _form.value = FormState.Error("Escribe el motivo del rechazo.")
            return
        }
        enviar(ResolverSolicitudRequest(id, "rechazar", comentario = comentario.trim()),
            "Solicitud rechazada.")
    }

    private fun enviar(req: ResolverSolicitudRequest, ok: String) {
        // While a request is in flight the form is Guardando, so further taps are ignored.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                when (val r = repo.resolver(req).aUiState()) {
                    is UiState.Ok -> {
                        // cargar starts its own coroutine, so the form reports Ok without waiting
                        // for the detail to reload.
                        cargar(id); Refresco.avisar(); FormState.Ok(ok)
                    }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    fun anular() {
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                when (val r = repo.anular(id).aUiState()) {
                    is UiState.Ok -> {
                        cargar(id); Refresco.avisar(); FormState.Ok("Solicitud anulada.")
                    }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    /**
     * Returns the form to Idle.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
