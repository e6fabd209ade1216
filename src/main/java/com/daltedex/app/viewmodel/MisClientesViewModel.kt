/*
 * Holds the collector's client list, the search text, the saved list order, and the result of
 * one-off actions, each exposed as a StateFlow. cargar fetches the list with the current search
 * text. The GPS-save and PDF actions write their outcome to form. Saving a location successfully
 * triggers a fresh cargar so the list shows the new data.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** "Mis clientes" del cobrador. Permite guardar la ubicación GPS de
 *  un cliente y abrir su cronograma en PDF. */
class MisClientesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val contexto = app.applicationContext

    /**
     * Begins as Loading, so the first cargar never hides an existing list.
     */
    private val _state = MutableStateFlow<UiState<List<ClienteCartera>>>(UiState.Loading)
    val state: StateFlow<UiState<List<ClienteCartera>>> = _state

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    private val _busqueda = MutableStateFlow("")
    val busqueda: StateFlow<String> = _busqueda

    /**
     * 0 means no save is in progress. Any other value is the clienteId being saved, so the UI can
     * mark that row.
     */
    private val _guardandoGps = MutableStateFlow(0) // clienteId que está guardando
    val guardandoGps: StateFlow<Int> = _guardandoGps

    // Orden de la lista, persistido.
    private val prefsOrden = app.getSharedPreferences("mis_clientes", Context.MODE_PRIVATE)
    /**
     * Falls back to "az" when nothing has been saved yet.
     */
    private val _orden = MutableStateFlow(prefsOrden.getString("orden", "az") ?: "az")
    val orden: StateFlow<String> = _orden

    /** Cambia y recuerda el orden. */
    fun ordenar(o: String) { _orden.value = o; prefsOrden.edit().putString("orden", o).apply() }

    /**
     * Loads once at creation, then hands cargar to recargarCuandoCambien as the reload action.
     */
    init { cargar(); recargarCuandoCambien { cargar() } }

    fun cargar(): Job =
        viewModelScope.launch {
            // Loading is shown only while no list is visible. A refresh keeps the current rows on
            // screen instead of flashing a spinner.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            // The query is trimmed, and a blank query is sent as null. For example, "  ana " is
            // sent as "ana", and "   " is sent as null.
            val r = try { repo.misClientes(_busqueda.value.trim().ifBlank { null }).aUiState() } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
            // Stale-while-revalidate: ante un error con datos ya visibles, conservamos la lista.
            if (r is UiState.Error && _state.value is UiState.Ok) return@launch
            _state.value = r
        }

    /**
     * Only stores the text. The list is not refetched until cargar runs again.
     */
    fun buscar(t: String) { _busqueda.value = t }

    /** Guarda la ubicación actual del dispositivo como la del cliente. */
    fun guardarUbicacionAqui(cliente: ClienteCartera) {
        // Only one GPS save can run at a time, across all clients.
        if (_guardandoGps.value != 0) return
        viewModelScope.launch {
            _guardandoGps.value = cliente.clienteId
            try {
                val punto = UbicacionHelper.obtener(contexto)
                if (punto == null) {
                    _form.value = FormState.Error("No se pudo leer el GPS. Revisa que esté encendido.")
                } else {
                    _form.value =
                        when (val r = repo.guardarUbicacion(cliente.clienteId, punto.latitude, punto.longitude).aUiState()) {
                            is UiState.Ok -> { cargar(); FormState.Ok("Ubicación guardada.") }
                            is UiState.Error -> FormState.Error(r.message)
                            else -> FormState.Idle
                        }
                }
            } catch (e: Exception) {
                _form.value = FormState.Error(mensajeAmigable(e))
            } finally {
                // Runs in finally, so the marker is cleared after success, error, or cancellation
                // alike.
                _guardandoGps.value = 0
            }
        }
    }

    /** Descarga y abre el cronograma PDF de un préstamo en el visor del teléfono. */
    fun abrirCronograma(prestamoId: Int) {
        // Ignores taps while a download is already marked Guardando.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                val resp = repo.cronogramaPdf(prestamoId)
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    val archivo = PdfHelper.guardar(contexto, body, "cronograma-$prestamoId.pdf")
                    // On success form returns to Idle because the viewer has already opened.
                    if (PdfHelper.abrir(contexto, archivo)) FormState.Idle
                    else FormState.Error("No hay una app para ver PDF en este teléfono.")
                } else FormState.Error("No se pudo generar el PDF (${resp.code()}).")
            } catch (e: Exception) {
                FormState.Error(mensajeAmigable(e))
            }
        }
    }

    /**
     * Resets form to Idle, discarding any Ok or Error message.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
