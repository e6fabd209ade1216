/*
 * Downloads an Excel report for a type and an optional date range, saves it to a file, then opens
 * it. If it can't be opened, the file is shared instead. _generando holds the type being exported,
 * which blocks overlapping exports and lets the UI mark the busy option. _aviso carries failure
 * messages until limpiarAviso clears them.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** ExportarViewModel — descarga los Excel, los guarda y abre/comparte. */
class ExportarViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)
    private val contexto: Context = app.applicationContext

    private val _generando = MutableStateFlow<String?>(null) // tipo en curso
    val generando: StateFlow<String?> = _generando

    private val _aviso = MutableStateFlow<String?>(null)
    val aviso: StateFlow<String?> = _aviso

    fun limpiarAviso() { _aviso.value = null }

    fun exportar(tipo: String, desde: String?, hasta: String?) {
        // Only one export runs at a time, whatever its type. A call made during an export returns
        // without doing anything.
        if (_generando.value != null) return
        viewModelScope.launch {
            _generando.value = tipo
            try {
                val r = repo.exportarExcel(tipo, desde, hasta)
                val cuerpo = r.body()
                // Solo se trata como Excel si el Content-Type lo indica.
                val esExcel = r.headers()["Content-Type"]?.contains("spreadsheetml") == true
                // All three checks must pass. For example, a 200 response whose Content-Type is
                // not a spreadsheet falls to the else branch and reports code 200.
                if (r.isSuccessful && cuerpo != null && esExcel) {
                    // The file name comes from tipo, so the type "x" is saved as reporte-x.xlsx.
                    val archivo = PdfHelper.guardar(contexto, cuerpo, "reporte-$tipo.xlsx")
                    val mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    // Si no se puede abrir, se comparte el archivo.
                    if (!PdfHelper.abrir(contexto, archivo, mime)) {
                        PdfHelper.compartir(contexto, archivo, "Reporte de $tipo", mime)
                    }
                } else {
                    // The HTTP status code is included so the user sees, for example, 403 next to
                    // the hint about plan or role.
                    _aviso.value = "No se pudo generar el Excel (${r.code()}). Revisa tu plan o tu rol."
                }
            } catch (e: Exception) {
                _aviso.value = e.mensajeAmigable()
            } finally {
                // Clearing this in finally frees the lock after success, a failed response or an
                // exception, so the next export can start.
                _generando.value = null
            }
        }
    }
}
