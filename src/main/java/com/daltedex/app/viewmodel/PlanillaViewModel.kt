/*
 * Holds the payroll screen's state for one month. The selected period drives each load from
 * repo.planilla, and every write goes through repo.accionPlanilla as a map whose "accion" key
 * names the operation. Loading starts at construction, and moving the month resets the data to
 * Loading before reloading.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import com.daltedex.app.models.PlanillaData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlanillaViewModel(app: Application) : OficinaViewModel<PlanillaData>(app) {

    /**
     * The period is a "yyyy-MM" key that starts at the current month. Locale.US keeps the digits
     * ASCII for the repository query.
     */
    private val _periodo = MutableStateFlow(SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().time))
    val periodo: StateFlow<String> = _periodo

    init { cargar() }

    override fun cargar() = cargarCon { repo.planilla(_periodo.value) }

    fun moverMes(delta: Int) {
        val f = SimpleDateFormat("yyyy-MM", Locale.US)
        val c = Calendar.getInstance().apply { time = f.parse(_periodo.value)!! }
        // Calendar carries over the year, so January moved by -1 becomes December of the previous
        // year.
        c.add(Calendar.MONTH, delta)
        _periodo.value = f.format(c.time)
        // Clearing to Loading first keeps the previous month's rows from showing while the new
        // period loads.
        _datos.value = UiState.Loading
        cargar()
    }

    /**
     * Only the period is sent, so the calculation covers the month currently selected.
     */
    fun calcular() = accion(null) { repo.accionPlanilla(mapOf("accion" to "calcular", "periodo" to _periodo.value)) }

    fun pagar(detalleId: Int, cajaId: Int) =
        accion("Pago registrado.") { repo.accionPlanilla(mapOf("accion" to "pagar", "detalle_id" to detalleId, "caja_id" to cajaId)) }

    fun configurar(usuarioId: Int, sueldo: Double, pct: Double, activo: Boolean) =
        accion("Sueldo y comisión guardados.") {
            repo.accionPlanilla(mapOf("accion" to "configurar", "usuario_id" to usuarioId, "sueldo" to sueldo, "pct" to pct, "activo" to activo))
        }

    fun movimiento(usuarioId: Int, tipo: String, monto: Double, concepto: String, cajaId: Int) =
        accion(null) {
            repo.accionPlanilla(mapOf(
                "accion" to "movimiento", "usuario_id" to usuarioId, "tipo" to tipo,
                "monto" to monto, "concepto" to concepto.trim(), "caja_id" to cajaId,
                "fecha" to SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
            ))
        }

    fun borrarMovimiento(id: Int) =
        accion("Movimiento borrado.") { repo.accionPlanilla(mapOf("accion" to "borrar_movimiento", "id" to id)) }
}
