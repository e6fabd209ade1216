/*
 * Builds the payroll screen's lazy list from an already loaded PlanillaData and picks the content
 * by the tab index the caller holds: the month's lines, the workers, or the movements. Rows
 * receive the caller's aPagar and configurando holders to record a chosen line or worker, while
 * month navigation and paying go through the PlanillaViewModel. The ocupado flag is passed down so
 * actions can be disabled, and every tab ends with the same footer item.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.PlanillaData
import com.daltedex.app.models.PlanillaLinea
import com.daltedex.app.viewmodel.PlanillaViewModel
import com.daltedex.app.viewmodel.UiState

// Contenido de la lista de la planilla según la pestaña elegida.
private fun LazyListScope.planillaContenido(s: UiState<PlanillaData>, pestana: MutableIntState,
    ocupado: Boolean, vm: PlanillaViewModel, periodo: State<String>,
    aPagar: MutableState<PlanillaLinea?>, configurando: MutableState<String?>) {
    // The cast requires the caller to call this only when the state is UiState.Ok; any other state
    // throws ClassCastException here.
    val p = (s as UiState.Ok<PlanillaData>).data
    // Tab 0 shows lines and 1 shows workers; any other value, such as 2 or an out-of-range 7,
    // falls through to movements.
    when (pestana.intValue) {
        0 -> {
            item {
                planillaCabecera(p, ocupado, vm, periodo)
            }
            // With no lines, the items call below adds zero rows, so the month shows the header,
            // this message and the footer.
            if (p.lineas.isEmpty()) item {
                sinLineas()
            }
            val lineas = p.lineas
            // Keys must be unique among the list's items, and they let rows keep their state when
            // the order of lines changes.
            items(lineas.size, key = { planillaLineaKey(lineas[it]) }) { index ->
                planillaLineaItem(lineas[index], ocupado, aPagar)
            }
        }

        1 -> {
            item { encabezadoTrabajadores() }
            val trabajadores = p.trabajadores
            // Unlike the other tabs, there is no empty-state item, so with no workers only the
            // heading and footer render.
            items(trabajadores.size, key = { planillaTrabajadorKey(trabajadores[it]) }) { index ->
                planillaTrabajadorItem(trabajadores[index], configurando)
            }
        }

        else -> {
            item { encabezadoMovimientos() }
            if (p.movimientos.isEmpty()) item { sinMovimientos() }
            val movimientos = p.movimientos
            items(movimientos.size, key = { planillaMovimientoKey(movimientos[it]) }) { index ->
                planillaMovimientoItem(movimientos[index], vm, ocupado)
            }
        }
    }
    // The footer is added after the when, so it closes all three tabs.
    item { pieLista() }
}

@Composable private fun LazyItemScope.planillaCabecera(p: PlanillaData, ocupado: Boolean,
    vm: PlanillaViewModel, periodo: State<String>) {
    // Cabecera del mes: navegación y totales.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // remember(vm) keeps one lambda instance across recompositions until the view model
        // changes.
        IconButton(onClick = remember(vm) { { planillaRetroceder(vm) } }) {
            iconoRetroceder()
        }
        // A blank nombreMes, whether empty or only spaces, falls back to the caller's period text.
        Text(p.nombreMes.ifBlank { periodo.value }, Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = remember(vm) { { planillaAvanzar(vm) } }) {
            iconoAvanzar()
        }
    }
    Resumen("Total del mes", dineroExacto(p.totalNeto), ChartPalette.ACTIVO,
        Modifier.fillMaxWidth())
    Spacer(Modifier.height(10.dp))
    // Paid and pending split the row evenly because both use weight(1f).
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        Resumen("Pagado", dineroExacto(p.totalPagado), ChartPalette.PAGADO,
            Modifier.weight(1f))
        Resumen("Por pagar", dineroExacto(p.totalPendiente), ChartPalette.PENDIENTE,
            Modifier.weight(1f))
    }
    Spacer(Modifier.height(10.dp))
    // The button is disabled while ocupado is true.
    Button(
        onClick = remember(vm) { { planillaPagarSeleccion(vm) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !ocupado,
    ) {
        planillaBotonPagar(p)
    }
}
