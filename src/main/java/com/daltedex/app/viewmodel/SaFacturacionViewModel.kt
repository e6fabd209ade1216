/*
 * Loads paginated billing data filtered by SaFiltrosFacturacion and exposes it through state
 * flows. Every load goes through pedir, which cancels any request still running, builds the query
 * map from the current filters and stores the result. Page 1 replaces the accumulated pagos list
 * and later pages are appended to it. filtrar restarts from page 1, while cargarMas advances only
 * while the last Ok result reports more pages. registrar and anular reload page 1 once their
 * action succeeds.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.daltedex.app.models.SaFacturacion
import com.daltedex.app.models.SaPagoFacturacion
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class SaFacturacionViewModel(app: Application) : SaBaseViewModel(app) {

    private val _datos = MutableStateFlow<UiState<SaFacturacion>>(UiState.Loading)
    val datos: StateFlow<UiState<SaFacturacion>> = _datos

    /** Pagos acumulados: la primera página reemplaza, las siguientes se anexan. */
    private val _pagos = MutableStateFlow<List<SaPagoFacturacion>>(emptyList())
    val pagos: StateFlow<List<SaPagoFacturacion>> = _pagos

    private val _filtros = MutableStateFlow(SaFiltrosFacturacion())
    val filtros: StateFlow<SaFiltrosFacturacion> = _filtros

    /** Cargando una página siguiente. */
    private val _cargandoMas = MutableStateFlow(false)
    val cargandoMas: StateFlow<Boolean> = _cargandoMas

    /**
     * Job of the latest load, kept so the next pedir can cancel it.
     */
    private var pedido: Job? = null

    init { cargarCatalogos(); cargar() }

    fun filtrar(f: SaFiltrosFacturacion) {
        _filtros.value = f
        _datos.value = UiState.Loading
        cargar()
    }

    fun cargar() = pedir(1)

    /** Página siguiente (mismo filtro, anexa pagos). */
    fun cargarMas() {
        // Paging needs the counters of a loaded Ok result, so nothing happens while loading or
        // after an error.
        val actual = (_datos.value as? UiState.Ok)?.data ?: return
        // With pagina 2 of paginas 3, page 3 is requested; at 3 of 3 nothing is requested. The
        // cargandoMas check avoids appending the same page twice.
        if (actual.pagina < actual.paginas && !_cargandoMas.value) pedir(actual.pagina + 1)
    }

    private fun pedir(pagina: Int) {
        // Cancelling first stops a late response for an older filter or page from overwriting
        // newer state.
        pedido?.cancel()
        pedido = viewModelScope.launch {
            // A reload while Ok data is shown keeps it visible; filtrar sets Loading itself, so a
            // filter change still shows it.
            if (pagina == 1 && _datos.value !is UiState.Ok) _datos.value = UiState.Loading
            _cargandoMas.value = pagina > 1
            // The filters are read once, so the whole query uses one consistent set.
            val f = _filtros.value
            val resultado: UiState<SaFacturacion> = try {
                repo.facturacion(buildMap {
                    put("p", pagina.toString())
                    // Zero and blank values mean no filter and are left out, while p is always
                    // sent.
                    if (f.empresa > 0) put("empresa", f.empresa.toString())
                    if (f.desde.isNotBlank()) put("desde", f.desde.trim())
                    if (f.hasta.isNotBlank()) put("hasta", f.hasta.trim())
                    if (f.metodo.isNotBlank()) put("metodo", f.metodo)
                    if (f.anulados) put("anulados", "1")
                }).aUiState()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer pedir ends this coroutine instead of
                // becoming an Error state.
                throw e
            } catch (e: Exception) {
                UiState.Error(e.mensajeAmigable())
            }
            if (resultado is UiState.Ok) {
                // For example, 20 pagos from page 1 plus 20 from page 2 gives 40. Page 1 starts
                // the list over.
                _pagos.value = if (pagina == 1) resultado.data.pagos else _pagos.value + resultado.data.pagos
                _datos.value = resultado
            } else if (pagina > 1 && resultado is UiState.Error) {
                // Un fallo al pedir más páginas no reemplaza lo ya mostrado
                _form.value = FormState.Error(resultado.message)
            } else {
                // Page 1 failures and other non-Ok states replace what datos holds.
                _datos.value = resultado
            }
            // Cleared after every outcome that was not cancelled.
            _cargandoMas.value = false
        }
    }

    /** Registrar pago para una empresa. Tras registrar: recarga y, si hay pago, pide su comprobante. */
    fun registrar(empresaId: Int, monto: Double, metodo: String, fecha: String,
                  dias: Int, referencia: String, nota: String) {
        accion({ r ->
            cargar()
            // Reloads page 1; a positive pagoId also triggers comprobante for that payment.
            if (r.pagoId > 0) comprobante(r.pagoId, false)
        }) {
            repo.registrarPago(mapOf(
                "empresa_id" to empresaId,
                "monto" to monto,
                "metodo" to metodo,
                "fecha_pago" to fecha.trim(),
                "dias" to dias,
                "referencia" to referencia.trim(),
                "nota" to nota.trim()
            ))
        }
    }

    fun anular(pagoId: Int, motivo: String) {
        accion({ cargar() }) {
            repo.anularPago(pagoId, motivo.trim())
        }
    }
}
