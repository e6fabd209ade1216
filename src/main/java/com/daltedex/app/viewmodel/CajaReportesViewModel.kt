/*
 * Keeps the filter state for the cash report screen and reloads the report through AdminRepository
 * whenever a filter changes, publishing Loading and then either the converted result or an error
 * message on state. Each setter copies Filtros with the changed fields and calls cargar. cargar
 * reads the filters at call time and resolves the dates with the private rango. exportar sends the
 * same filters, without revision, to the Excel endpoint. It saves a spreadsheet response and opens
 * or shares it, reports failures through aviso, and uses generando to block overlapping exports.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.models.CajaReporteData
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Reportes de caja: filtros, carga del reporte y exportación a Excel.
 */
class CajaReportesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val contexto = app.applicationContext

    /**
     * Starts as Loading because init fires the first cargar as soon as the view model is built.
     */
    private val _state = MutableStateFlow<UiState<CajaReporteData>>(UiState.Loading)
    val state: StateFlow<UiState<CajaReporteData>> = _state

    /**
     * A blank string or a cobrador of 0 means no filter, and the request builders turn those
     * values into null.
     */
    data class Filtros(
        val vista: String = "resumen",
        val rapido: String = "mes",
        val desde: String? = null,
        val hasta: String? = null,
        val cobrador: Int = 0,
        val tipo: String = "",
        val revision: String = "",
    )
    private val _filtros = MutableStateFlow(Filtros())
    val filtros: StateFlow<Filtros> = _filtros

    private val _generando = MutableStateFlow(false)
    val generando: StateFlow<Boolean> = _generando
    private val _aviso = MutableStateFlow<String?>(null)
    val aviso: StateFlow<String?> = _aviso
    fun limpiarAviso() { _aviso.value = null }
    fun avisar(t: String) { _aviso.value = t }

    /**
     * Placed after the property initializers so repo and _state already exist when the first load
     * starts.
     */
    private var cargaJob: Job? = null

    init { cargar() }

    // Las fechas manuales solo se envían cuando no hay un rango rápido elegido.
    private fun rango(f: Filtros): Pair<String?, String?> =
        if (f.rapido.isBlank()) f.desde to f.hasta else null to null

    fun cargar() {
        val f = _filtros.value
        // With rapido "mes", both dates are sent as null even if some are stored. After
        // rango(desde, hasta), rapido is blank, so the manual pair is sent.
        val (desde, hasta) = rango(f)
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            _state.value = UiState.Loading
            _state.value = try {
                aUiState(repo.cajaReportes(
                    vista = f.vista,
                    rapido = f.rapido.ifBlank { null },
                    desde = desde, hasta = hasta,
                    cobrador = f.cobrador.takeIf { it > 0 },
                    tipo = f.tipo.ifBlank { null },
                    revision = f.revision.ifBlank { null },
                ))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    fun vista(v: String) {
        if (v == _filtros.value.vista) return
        // Choosing the same view returns early without a reload. A new view clears tipo and
        // revision so that values picked under the old view are not carried over.
        _filtros.value = _filtros.value.copy(vista = v, tipo = "", revision = "")
        cargar()
    }
    fun rapido(r: String) {
        // Picking a quick range drops the manual dates, and rango(desde, hasta) below clears
        // rapido, so only one date mode is active at a time.
        _filtros.value = _filtros.value.copy(rapido = r, desde = null, hasta = null)
        cargar()
    }
    fun rango(desde: String, hasta: String) {
        _filtros.value = _filtros.value.copy(rapido = "", desde = desde, hasta = hasta)
        cargar()
    }
    fun cobrador(id: Int) {
        _filtros.value = _filtros.value.copy(cobrador = id)
        cargar()
    }
    fun tipo(t: String) {
        _filtros.value = _filtros.value.copy(tipo = t)
        cargar()
    }
    fun revision(r: String) {
        _filtros.value = _filtros.value.copy(revision = r)
        cargar()
    }

    fun exportar() {
        // A call made while an export is in progress returns without doing anything.
        if (_generando.value) return
        val f = _filtros.value
        val (desde, hasta) = rango(f)
        viewModelScope.launch {
            _generando.value = true
            try {
                val resp = repo.cajaReportesExcel(
                    vista = f.vista,
                    rapido = f.rapido.ifBlank { null },
                    desde = desde, hasta = hasta,
                    cobrador = f.cobrador.takeIf { it > 0 },
                    tipo = f.tipo.ifBlank { null },
                )
                val cuerpo = resp.body()
                val ctype = resp.headers()["Content-Type"].orEmpty()
                // All three conditions must hold. An error body or a non-spreadsheet content type
                // goes to the else branch, which shows the HTTP code.
                if (resp.isSuccessful && cuerpo != null && ctype.contains("spreadsheetml")) {
                    val mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    val archivo = PdfHelper.guardar(contexto, cuerpo, "caja-${f.vista}.xlsx")
                    // When abrir returns false, the saved file is offered through the share sheet
                    // instead.
                    if (!PdfHelper.abrir(contexto, archivo, mime)) {
                        PdfHelper.compartir(contexto, archivo, "Reporte de caja", mime)
                    }
                } else {
                    _aviso.value = "No se pudo generar el Excel (${resp.code()}). Revisa tu plan o tu rol."
                }
            } catch (e: Exception) {
                _aviso.value = mensajeAmigable(e)
            } finally {
                // Runs on success, failure or exception, so the export button is always released.
                _generando.value = false
            }
        }
    }
}
