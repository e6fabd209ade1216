/*
 * Shows past cash movements for the range and category chosen in the view model. The view model's
 * `state`, `dias` and `categoria` flows drive it, and the chips only call `verDias`/`verCategoria`
 * without keeping local selection state. A `when` over `UiState` picks a spinner, an error with
 * retry, or `ListaHistorial`. `ListaHistorial` prints the range totals, groups movements by
 * `fecha` into day sections with a net per day, and draws each movement with `FilaHistorial`. The
 * top bar reads the same `state`, so its subtitle only shows a date range once data has loaded.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.ApunteHistorial
import com.daltedex.app.models.HistorialCajaData
import com.daltedex.app.viewmodel.HistorialCajaViewModel
import com.daltedex.app.viewmodel.UiState

/** Categorías de movimiento que se pueden pedir (valor que vuelve como "categoria"). */
private val CATEGORIAS = listOf(
    "cobro" to "Cobros",
    "general" to "Gastos e ingresos",
    "desembolso" to "Desembolsos",
    "transferencia" to "Transferencias",
    "entrega" to "Entregas",
)

/** Rangos rápidos (días hacia atrás desde hoy). 0 = solo hoy. */
private val RANGOS = listOf(0 to "Hoy", 7 to "7 días", 30 to "30 días", 90 to "3 meses")

/**
 * Historial de caja: los movimientos pasados agrupados por día, con el total
 * entró / salió / saldo. Filtros por cantidad de días y por categoría.
 */
@Composable
fun HistorialCajaScreen(onBack: (() -> Unit)? = null) {
    // `viewModel()` returns the instance held by the current ViewModelStoreOwner, so filters and
    // loaded data survive recomposition and configuration changes.
    val vm: HistorialCajaViewModel = viewModel()
    // Each new value from these flows recomposes the screen, and all three are read here so that
    // both chip rows and the content area stay in step with the view model.
    val state by vm.state.collectAsState()
    val dias by vm.dias.collectAsState()
    val categoria by vm.categoria.collectAsState()

    // The subtitle is built only when `state` is `Ok`; during Loading or Error it is null, so the
    // header shows just the title.
    Scaffold(
        topBar = {
            val ok = state as? UiState.Ok
            val rango = ok?.data?.let { "${it.desde} a ${it.hasta}" }
            CabeceraMarca(
                titulo = "Historial",
                subtitulo = rango,
                onBack = onBack,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // A fixed gap between the header and the first chip row.
            Spacer(Modifier.height(10.dp))

            // Selector de rango en días.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // A chip's selection comes from `dias` as reported back by the view model, not
                // from the click itself. A range chip lights only after `verDias(d)` updates that
                // flow. `d` of 0 marks the "today only" option.
                RANGOS.forEach { (d, etiqueta) ->
                    FilterChip(
                        selected = dias == d,
                        onClick = { vm.verDias(d) },
                        label = { Text(etiqueta) },
                        shape = RoundedCornerShape(50),
                    )
                }
            }

            // Separates the range chips from the category chips.
            Spacer(Modifier.height(8.dp))

            // Filtro por categoría.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // Each chip compares its key with `categoria`. If `categoria` holds a value
                // matching none of the five keys, such as null, no category chip appears selected.
                CATEGORIAS.forEach { (clave, etiqueta) ->
                    FilterChip(
                        selected = categoria == clave,
                        onClick = { vm.verCategoria(clave) },
                        label = { Text(etiqueta) },
                        shape = RoundedCornerShape(50),
                    )
                }
            }

            // Spacing before the loading, error or list content below.
            Spacer(Modifier.height(12.dp))

            // `state` is a delegated property and cannot be smart-cast, so it is copied into `s`
            // so that `s.message` and `s.data` are reachable in the branches.
            when (val s = state) {
                is UiState.Loading -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { CircularProgressIndicator() }

                is UiState.Error -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry goes straight to the view model's `cargar`; this screen holds no
                    // filter values of its own to pass along.
                    Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                }

                is UiState.Ok -> ListaHistorial(s.data)
            }
        }
    }
}

/**
 * Builds one lazy list: a totals header item first, then either an empty-range message or day
 * sections, and always a bottom spacer.
 */
@Composable
private fun ListaHistorial(datos: HistorialCajaData) {
    LazyColumn {
        item {
            // Totales del rango.
            CajitaSuave(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column {
                        Text(
                            "Entró", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // `entra` and `sale` are printed as given, in fixed green and red. Only
                        // `saldo` below picks its colour by sign.
                        Text(
                            dineroExacto(datos.totales.entra),
                            color = ChartPalette.PAGADO,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Column {
                        Text(
                            "Salió", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            dineroExacto(datos.totales.sale),
                            color = ChartPalette.VENCIDA,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            "Saldo", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // A `saldo` of exactly 0.0 counts as non-negative and is shown in the paid
                        // colour.
                        Text(
                            dineroExacto(datos.totales.saldo),
                            color = if (datos.totales.saldo >= 0.0) ChartPalette.PAGADO else ChartPalette.VENCIDA,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The count comes from `totales.cuantos`, not from the size of `movimientos`.
            Text(
                "${datos.totales.cuantos} movimientos",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(6.dp))
        }

        // The totals item is emitted before this check, so an empty range still shows the totals
        // and count above the message.
        if (datos.movimientos.isEmpty()) {
            item {
                Text(
                    "Nada en este rango.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
        } else {
            // Agrupa por fecha conservando el orden de llegada.
            val porDia = linkedMapOf<String, MutableList<ApunteHistorial>>()
            // `getOrPut` with a linked map keeps the order in which each date first appears. For
            // movements dated A, B, A, the result is A with two entries, then B. A date that
            // reappears later joins its first group instead of starting a new section.
            for (apunte in datos.movimientos) {
                porDia.getOrPut(apunte.fecha) { mutableListOf() }.add(apunte)
            }
            // Each day adds one header item plus one `items` block. None of them are keyed, so
            // list positions are purely by index after a filter change.
            porDia.forEach { (fecha, apuntes) ->
                item {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            fecha,
                            color = ChartPalette.ACTIVO,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Expenses subtract and everything else adds. For example, a collection of
                        // 100 and an expense of 30 give a net of 70, shown in green. A day with
                        // only expenses comes out negative and red.
                        val neto = apuntes.sumOf { if (it.esGasto) -it.monto else it.monto }
                        Text(
                            dineroExacto(neto),
                            color = if (neto >= 0.0) ChartPalette.PAGADO else ChartPalette.VENCIDA,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // Rows follow the day header in the order the movements arrived within that date.
                items(apuntes) { FilaHistorial(it) }
            }
        }

        // Bottom padding so the last row is not flush with the screen edge.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/** Una fila del historial: concepto + caja/categoría/hora a la izquierda, monto a la derecha. */
@Composable
private fun FilaHistorial(apunte: ApunteHistorial) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the text column all width left over after the amount, keeping the
        // amount pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                apunte.concepto,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            // `caja` and `categoriaNombre` are always joined. `hora` is added only when it is not
            // blank, so a line reads either "caja · category · time" or just "caja · category".
            val linea = buildString {
                append(apunte.caja)
                append(" · ").append(apunte.categoriaNombre)
                if (apunte.hora.isNotBlank()) append(" · ").append(apunte.hora)
            }
            Text(
                linea,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // `monto` is printed unsigned, and the prefix and colour both come from `esGasto`.
        // Expenses get a Unicode minus sign with a red amount; all others get "+" with green.
        Text(
            (if (apunte.esGasto) "\u2212 " else "+ ") + dineroExacto(apunte.monto),
            color = if (apunte.esGasto) ChartPalette.VENCIDA else ChartPalette.PAGADO,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
