/*
 * Helpers for a payroll screen: two buttons and two plain functions close dialogs by writing to
 * MutableState holders the caller owns, and FilaPlanilla draws one payroll line with its amount
 * breakdown and either a paid label or a pay button. Where a view model call is made, it runs
 * before the dialog state is cleared.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.PlanillaLinea
import com.daltedex.app.models.PlanillaTrabajador
import com.daltedex.app.viewmodel.PlanillaViewModel

// Saves the worker's salary configuration and closes the editor.
@Composable
private fun BotonGuardarConfig(vm: PlanillaViewModel, trabajador: PlanillaTrabajador, sueldo: MutableState<String>, pct: MutableState<String>, activo: MutableState<Boolean>, configurando: MutableState<PlanillaTrabajador?>) {
    TextButton(onClick = {
        vm.configurar(trabajador.id, numero(sueldo.value) ?: 0.0, numero(pct.value) ?: 0.0, activo.value)
        configurando.value = null
    }) { Text("Guardar", color = MaterialTheme.colorScheme.primary) }
}
@Composable
private fun BotonCerrarConfig(configurando: MutableState<PlanillaTrabajador?>) {
    // Only clears configurando, so no view model call is made and the edited field states are left
    // as they are.
    TextButton(onClick = { configurando.value = null }) { Text("Cerrar") }
}
private fun cerrarNuevoMov(nuevoMov: MutableState<Boolean>) {
    nuevoMov.value = false
}
// Records the movement and closes the movement dialog.
private fun guardarMovimiento(vm: PlanillaViewModel, nuevoMov: MutableState<Boolean>, u: Int, tipo: String, monto: Double, conc: String, caja: Int) {
    vm.movimiento(u, tipo, monto, conc, caja)
    nuevoMov.value = false
}
@Composable
private fun FilaPlanilla(l: PlanillaLinea, ocupado: Boolean, onPagar: () -> Unit) {
    CajitaSuave(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(l.nombre, fontWeight = FontWeight.Bold)
                // Only amounts above zero are appended, with additions joined by + and deductions
                // by −; sueldo 1000 and comision 50 with the rest at zero give "Sueldo … +
                // comisión …".
                val detalle = buildString {
                    append("Sueldo ${dineroExacto(l.sueldoBase)}")
                    if (l.comision > 0) append(" + comisión ${dineroExacto(l.comision)}")
                    if (l.bonos > 0) append(" + bonos ${dineroExacto(l.bonos)}")
                    if (l.adelantos > 0) append(" − adelantos ${dineroExacto(l.adelantos)}")
                    if (l.descuentos > 0) append(" − descuentos ${dineroExacto(l.descuentos)}")
                }
                Text(detalle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The net is read from the line as given, not computed from the parts shown above.
            Text(dineroExacto(l.neto), fontWeight = FontWeight.Bold)
        }
        if (l.pagado) {
            // Only the first ten characters of pagadoEn are formatted; if both pagadoEn and
            // pagadoPor are null, the label is just "Pagado".
            val fecha = l.pagadoEn?.let { " el ${fechaDma(it.take(10))}" } ?: ""
            val quien = l.pagadoPor?.let { " por $it" } ?: ""
            Text("Pagado$fecha$quien", style = MaterialTheme.typography.labelMedium, color = ChartPalette.PAGADO)
        } else {
            // While ocupado is true the button is disabled, so onPagar cannot fire.
            Button(enabled = !ocupado, onClick = onPagar, modifier = Modifier.padding(top = 6.dp)) {
                Text("Pagar")
            }
        }
    }
}
