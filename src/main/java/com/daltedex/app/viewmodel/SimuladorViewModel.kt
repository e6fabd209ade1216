/*
 * Checks the user's capital, rate and installment count on the caller's thread, then asks the
 * repository for a simulation in a coroutine. form moves from Idle to Guardando and then back to
 * Idle or to an Error. resultado keeps the last successful simulation and is set to null on any
 * error.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Reloj
import com.daltedex.app.models.NuevoPrestamoRequest
import com.daltedex.app.models.SimulacionData
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * SIMULADOR DE CONDICIONES.
 *
 * Valida capital, tasa y cuotas escritos por el usuario y pide la simulación
 * al servidor; el resultado queda en [resultado] y el estado del formulario
 * en [form].
 */
class SimuladorViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)

    private val _resultado = MutableStateFlow<SimulacionData?>(null)
    val resultado: StateFlow<SimulacionData?> = _resultado

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    fun simular(capital: String, tasa: String, cuotas: String, modalidad: String, esquema: String) {
        // Commas become dots, so "1500,5" parses as 1500.5. Text that still isn't a number gives
        // null and fails the check below.
        val c = capital.replace(",", ".").toDoubleOrNull()
        val t = tasa.replace(",", ".").toDoubleOrNull()
        val n = cuotas.toIntOrNull()
        if (c == null || c <= 0.0) { _form.value = FormState.Error("Escribe el monto a prestar."); return }
        // A rate of exactly zero passes, unlike the capital and the installment count, which must
        // be positive.
        if (t == null || t < 0.0) { _form.value = FormState.Error("Escribe el interés (%)."); return }
        if (n == null || n < 1) { _form.value = FormState.Error("Escribe el número de cuotas."); return }
        viewModelScope.launch {
            _form.value = FormState.Guardando
            try {
                val fecha = Reloj.hoyISO().ifBlank { hoyISO() }  // si Reloj no da fecha, se usa hoyISO()
                val pedido = NuevoPrestamoRequest(
                    capital = c, tasaInteres = t, numCuotas = n,
                    modalidad = modalidad, fechaInicio = fecha, esquema = esquema
                )
                // Any UiState other than Ok or Error, such as Loading, only returns form to Idle
                // and leaves resultado as it was.
                when (val r = aUiState(repo.simular(pedido))) {
                    is UiState.Ok -> { _resultado.value = r.data; _form.value = FormState.Idle }
                    is UiState.Error -> { _resultado.value = null; _form.value = FormState.Error(r.message) }
                    else -> _form.value = FormState.Idle
                }
            } catch (e: Exception) {
                _resultado.value = null
                _form.value = FormState.Error(mensajeAmigable(e))
            }
        }
    }

    /**
     * Resets only the form state, so an earlier simulation stays in resultado.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
