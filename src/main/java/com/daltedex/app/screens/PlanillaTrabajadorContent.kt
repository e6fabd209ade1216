/*
 * Renders one payroll row, with the worker's name and role on the left taking the remaining width
 * and the right column right-aligned. The right column shows the exact base salary for payroll
 * workers or a muted off-payroll label, plus a commission note when one applies.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.PlanillaTrabajador

@Composable
fun ColumnScope.PlanillaTrabajadorContent(trabajador: PlanillaTrabajador) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(trabajador.nombre, fontWeight = FontWeight.Bold)
            // Only the first character is uppercased, so "cobrador" becomes "Cobrador", and an
            // empty role stays empty.
            Text(
                trabajador.rol.replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.bodySmall
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The salary is formatted only when enPlanilla is true; otherwise the fixed label is
            // shown in the variant color.
            val texto = if (trabajador.enPlanilla) dineroExacto(trabajador.sueldoBase) else "Fuera de planilla"
            Text(texto, fontWeight = FontWeight.Bold, color = if (trabajador.enPlanilla) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
            // The note appears only for payroll workers with a positive percentage, so a
            // comisionPct of 5 shows "+ 5% de lo cobrado".
            if (trabajador.enPlanilla && trabajador.comisionPct > 0) {
                Text("+ ${trabajador.comisionPct}% de lo cobrado", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
