/*
 * Loads a loan report and exports it as a PDF or spreadsheet file. The current filters live in a
 * state flow, and every filter setter updates that flow and then reloads. Both the load and the
 * export read the filters at the moment they are called. Load results go to `state`. Exports
 * report their progress through `generando` and send failure messages to `aviso`, which the UI
 * clears with `limpiarAviso`.
 */
package com.daltedex.app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.daltedex.app.models.ReportePrestamosData
import com.daltedex.app.repository.AdminRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel del reporte de préstamos (admin)
 *  - Atajos rápidos o rango de fechas, base, tipo de préstamo y cobrador.
 *  - Export PDF/Excel.
 */
class ReportePrestamosViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val contexto = app.applicationContext

    /**
     * Starts as Loading, and the `init` block triggers the first load right away.
     */
    private val _state = MutableStateFlow<UiState<ReportePrestamosData>>(UiState.Loading)
    val state = _state.asStateFlow()

    /**
     * Blank `rapido` or `tipo` and a `cobrador` of 0 mean "no filter". `rapido` and the
     * `desde`/`hasta` range exclude each other through the `rapido` and `rango` setters.
     */
    data class Filtros(
        val rapido: String = "hoy",
        val desde: String? = null,
        val hasta: String? = null,
        val base: String = "registro",
        val tipo: String = "",
        val cobrador: Int = 0,
    )
    private val _filtros = MutableStateFlow(Filtros())
    val filtros = _filtros.asStateFlow()

    /** Formato en generación; null si no hay export en curso. */
    private val _generando = MutableStateFlow<String?>(null)
    val generando = _generando.asStateFlow()

    /** Aviso del export. */
    private val _aviso = MutableStateFlow<String?>(null)
    val aviso = _aviso.asStateFlow()
    fun limpiarAviso() { _aviso.value = null }

    private var cargaJob: Job? = null

    init { cargar() }

    fun cargar() {
        // The filters are snapshotted before launching, so a change made while the request runs
        // does not affect this request.
        val f = _filtros.value
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            // No re-mostramos Loading si ya había contenido
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                // Neutral values are turned into null. For example, `rapido` "" becomes null, and
                // `cobrador` 0 fails `takeIf { it > 0 }` and also becomes null.
                aUiState(repo.reportePrestamos(
                    r = f.rapido.ifBlank { null }, desde = f.desde, hasta = f.hasta,
                    base = f.base, tipo = f.tipo.ifBlank { null }, cobrador = f.cobrador.takeIf { it > 0 },
                ))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    /**
     * Choosing a shortcut clears any date range.
     */
    fun rapido(r: String) { _filtros.value = _filtros.value.copy(rapido = r, desde = null, hasta = null); cargar() }
    /**
     * Clearing `rapido` to "" makes it be sent as null, so only the range applies.
     */
    fun rango(desde: String, hasta: String) { _filtros.value = _filtros.value.copy(rapido = "", desde = desde, hasta = hasta); cargar() }
    fun base(b: String) { _filtros.value = _filtros.value.copy(base = b); cargar() }
    fun tipo(t: String) { _filtros.value = _filtros.value.copy(tipo = t); cargar() }
    fun cobrador(id: Int) { _filtros.value = _filtros.value.copy(cobrador = id); cargar() }

    fun exportar(formato: String) {
        if (_generando.value != null) return // protección anti doble-tap
        val f = _filtros.value
        viewModelScope.launch {
            _generando.value = formato
            try {
                val r = repo.reportePrestamosArchivo(
                    r = f.rapido.ifBlank { null }, desde = f.desde, hasta = f.hasta,
                    base = f.base, tipo = f.tipo.ifBlank { null }, cobrador = f.cobrador.takeIf { it > 0 },
                    formato = formato,
                )
                val cuerpo = r.body()
                // Validamos por el Content-Type real.
                val tipo = r.headers()["Content-Type"] ?: ""
                // "pdf" requires "pdf" in the header, and any other format requires
                // "spreadsheetml". A missing header becomes "", which matches neither.
                val okTipo = tipo.contains(if (formato == "pdf") "pdf" else "spreadsheetml")
                if (r.isSuccessful && cuerpo != null && okTipo) {
                    val mime = if (formato == "pdf") "application/pdf"
                        else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    val archivo = com.daltedex.app.core.PdfHelper.guardar(
                        contexto, cuerpo, "reporte-prestamos.$formato")
                    // If no app can open the file, it is offered through a share sheet instead.
                    if (!com.daltedex.app.core.PdfHelper.abrir(contexto, archivo, mime))
                        com.daltedex.app.core.PdfHelper.compartir(
                            contexto, archivo, "Reporte de préstamos", mime)
                } else {
                    // Respuesta fallida o sin archivo: mensaje amable, no se guarda nada
                    _aviso.value = "No se pudo generar el archivo (${r.code()}). Revisa tu plan o tu rol."
                }
            } catch (e: Exception) {
                _aviso.value = mensajeAmigable(e)
            } finally {
                // This runs on success and on error, so later exports are always unblocked.
                _generando.value = null
            }
        }
    }
}
