/*
 * Loads the collection history for a chosen number of days and exposes it as UI state, reloading
 * whenever the range changes or the reload hook fires. The search text never triggers a fetch;
 * `filtrar` applies it in memory to whatever data the UI passes in. A separate flow downloads one
 * payment receipt PDF at a time, then prints, shares or opens it. Messages and files are left in
 * `aviso` and `paraImprimir` until the UI clears them.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.DiaHistorial
import com.daltedex.app.models.HistorialData
import com.daltedex.app.repository.AdminRepository
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Historial de cobros por día.
 */
class HistorialViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)
    private val contexto = app.applicationContext

    /**
     * Starts as Loading and is only ever replaced by `cargar`, with Ok or Error.
     */
    private val _state = MutableStateFlow<UiState<HistorialData>>(UiState.Loading)
    val state: StateFlow<UiState<HistorialData>> = _state

    // Búsqueda por cliente o referencia (se filtra en memoria, sin re-pedir al servidor).
    private val _busqueda = MutableStateFlow("")
    /**
     * `filtrar` reads this value when it is called, so the UI has to call `filtrar` again after
     * each change.
     */
    val busqueda: StateFlow<String> = _busqueda

    // Días que se muestran. Elegir otro rango vuelve a pedir
    // al servidor; el filtro de búsqueda sigue funcionando sin re-pedir.
    private val _dias = MutableStateFlow(7)
    val dias: StateFlow<Int> = _dias

    // Id del pago cuyo comprobante se está bajando. 0 = ninguno.
    private val _bajando = MutableStateFlow(0)
    /**
     * While this is non-zero, `abrirRecibo` ignores new requests. The `finally` in that method
     * always sets it back to 0.
     */
    val bajando: StateFlow<Int> = _bajando

    // Avisos breves (ej. "no hay app de PDF").
    private val _aviso = MutableStateFlow<String?>(null)
    val aviso: StateFlow<String?> = _aviso

    // Comprobante ya guardado y listo para llevar a la pantalla de impresión.
    private val _paraImprimir = MutableStateFlow<File?>(null)
    /**
     * Keeps its file until `impreso` clears it, so the print screen is not lost across
     * recompositions.
     */
    val paraImprimir: StateFlow<File?> = _paraImprimir

    fun limpiarAviso() { _aviso.value = null }
    fun impreso() { _paraImprimir.value = null }

    private var carga: Job? = null

    /**
     * Loads once right away, then registers the callback that reloads on later changes.
     */
    init {
        cargar()
        recargarCuandoCambien { cargar() }
    }

    /**
     * After the first success, Loading is skipped and old data stays visible until the new result
     * arrives. A failure still replaces that data with Error.
     */
    fun cargar() {
        carga?.cancel()
        carga = viewModelScope.launch {
            // Refresco en silencio: sin parpadeo si ya hay datos.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                // Reads `_dias` when the coroutine runs, which is why `verDias` sets the value
                // before calling `cargar`.
                val r = repo.historial(_dias.value)
                // The server date is passed to `Reloj` only on success.
                aUiState(r).also { estado ->
                    // Anota la fecha del servidor en el reloj.
                    if (estado is UiState.Ok) Reloj.anotar(estado.data.hoy)
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    /** Cambia el rango de días y vuelve a pedir al servidor. */
    fun verDias(dias: Int) {
        // Choosing the range already shown causes no request.
        if (_dias.value == dias) return   // nada que hacer
        _dias.value = dias
        cargar()
    }

    fun buscar(texto: String) { _busqueda.value = texto }

    /**
     * Devuelve los días filtrados por el nombre del cliente o la referencia: cada
     * día conserva solo sus cobros que coinciden (totales y conteo se recalculan),
     * y los días que quedan vacíos se ocultan. Sin búsqueda, se muestra todo igual.
     */
    fun filtrar(datos: HistorialData): List<DiaHistorial> {
        // Because of the trim, a query of only spaces shows every day unchanged.
        val q = _busqueda.value.trim()
        if (q.isEmpty()) return datos.dias
        // For example, a day with three collections where two match "ana", with amounts 100 and
        // 50, becomes cantidad 2 and total 150.
        return datos.dias.mapNotNull { dia ->
            val coincidentes = dia.cobros.filter {
                (it.cliente ?: "").contains(q, ignoreCase = true) ||
                    (it.referencia ?: "").contains(q, ignoreCase = true)
            }
            // Returning null makes `mapNotNull` drop days with no matches.
            if (coincidentes.isEmpty()) null
            else dia.copy(
                n = coincidentes.size,
                total = coincidentes.sumOf { it.monto },
                cobros = coincidentes,
            )
        }
    }

    /**
     * Descarga el comprobante (PDF) y según [imprimir] y [compartir] lo deja listo
     * para la pantalla de impresión, lo comparte o lo abre en una app de PDF.
     */
    fun abrirRecibo(pagoId: Int, compartir: Boolean = false, imprimir: Boolean = false) {
        // Only one receipt downloads at a time; later calls are simply ignored.
        if (_bajando.value != 0) return   // ya se está descargando uno
        viewModelScope.launch {
            _bajando.value = pagoId
            try {
                val resp = repo.reciboPdf(pagoId)
                val cuerpo = resp.body()
                // A failed response or one with no body shows the HTTP code. The early return
                // still runs `finally`.
                if (!resp.isSuccessful || cuerpo == null) {
                    _aviso.value = "No se pudo bajar el comprobante (${resp.code()})."
                    return@launch
                }
                val archivo = PdfHelper.guardar(contexto, cuerpo, "comprobante-$pagoId.pdf")
                // `imprimir` is checked first, so it wins if both flags are true.
                when {
                    imprimir -> _paraImprimir.value = archivo
                    compartir -> PdfHelper.compartir(contexto, archivo, "Comprobante")
                    else -> if (!PdfHelper.abrir(contexto, archivo)) {
                        _aviso.value = "No hay una app para ver PDF en este teléfono."
                    }
                }
            } catch (e: Exception) {
                _aviso.value = mensajeAmigable(e)
            } finally {
                _bajando.value = 0
            }
        }
    }
}
