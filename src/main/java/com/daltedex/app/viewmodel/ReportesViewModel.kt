/*
 * Loads a report for a date range and, on request, downloads the same range's PDF, saves it and
 * opens it on the phone. Both cargar and abrirPdf read the range flows when they run, so
 * cambiarRango decides what both fetch. Report results go to state and PDF progress goes to pdf.
 * init starts the first load.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Reloj
import com.daltedex.app.models.ReporteData
import com.daltedex.app.repository.AdminRepository
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ReportesViewModel.
 *
 * Trae el reporte para el rango y, para "imprimir/compartir",
 * descarga el PDF del mismo rango, lo guarda y lo abre.
 */
class ReportesViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)
    private val contexto: Context = app.applicationContext

    /**
     * Besides showing progress, this acts as a busy flag: abrirPdf returns early while it holds
     * Guardando.
     */
    private val _pdf = MutableStateFlow<FormState>(FormState.Idle)
    val pdf: StateFlow<FormState> = _pdf

    private val _state = MutableStateFlow<UiState<ReporteData>>(UiState.Loading)
    val state: StateFlow<UiState<ReporteData>> = _state

    // Rango "desde"/"hasta", ISO. Arranca con el mes en curso.
    private val _desde = MutableStateFlow(Reloj.inicioDeMes())
    val desde: StateFlow<String> = _desde
    private val _hasta = MutableStateFlow(Reloj.hoyISO())
    val hasta: StateFlow<String> = _hasta

    private var cargaJob: Job? = null

    init { cargar() }

    fun cargar() {
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            // Loading is set first so the screen shows progress again when a reload follows a
            // range change.
            _state.value = UiState.Loading
            _state.value = try {
                repo.reporte(_desde.value, _hasta.value).aUiState()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(e.mensajeAmigable()) }
        }
    }

    /** Cambia el rango y vuelve a cargar el reporte. */
    fun cambiarRango(desde: String, hasta: String) {
        // Both ends are set before cargar, so the request it launches reads the new range.
        _desde.value = desde
        _hasta.value = hasta
        cargar()
    }

    /** Descarga el PDF del rango, lo guarda y lo abre. */
    fun abrirPdf() {
        // Repeated taps are ignored while a download is running.
        if (_pdf.value is FormState.Guardando) return
        viewModelScope.launch {
            _pdf.value = FormState.Guardando
            _pdf.value = try {
                val respuesta = repo.reportePdf(_desde.value, _hasta.value)
                val cuerpo = respuesta.body()
                // A failed HTTP status or a missing body becomes an error that shows the status
                // code, for example 500.
                if (!respuesta.isSuccessful || cuerpo == null) {
                    FormState.Error("No se pudo generar el PDF (${respuesta.code()}).")
                } else {
                    val archivo: File = PdfHelper.guardar(contexto, cuerpo,
                        "reporte-${_desde.value}-a-${_hasta.value}.pdf")
                    val abierto = PdfHelper.abrir(contexto, archivo)
                    // A successful open returns to Idle so the PDF can be requested again. A false
                    // result from abrir means no viewer app was found.
                    if (abierto) FormState.Idle
                    else FormState.Error("No hay una app para ver PDF en este telefono.")
                }
            } catch (e: Exception) { FormState.Error(e.mensajeAmigable()) }
        }
    }

    /**
     * Resets the PDF state, such as an error message, once the screen has shown it.
     */
    fun limpiarPdf() { _pdf.value = FormState.Idle }
}
