/*
 * Records the day's expenses against the cash box and lists the ones already recorded.
 * GastosScreen collects the view model's load state and form state. While loading it shows a
 * spinner, and on failure it shows a retry button. Once loaded, it passes the data and the locally
 * held concept and amount text to ContenidoGastos. That content shows either a locked notice or
 * the summary, quick-pick chips, entry form and history built from FilaGasto rows. Saving goes
 * through vm.registrarMovimiento, and the LaunchedEffect on form reacts to the outcome by clearing
 * fields, resetting the form and showing a snackbar.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaAviso
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.LiquidacionData
import com.daltedex.app.models.MovimientoCaja
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.LiquidacionViewModel
import com.daltedex.app.viewmodel.UiState

/**
 * Anotar gastos del día y ver el resumen de gastos de la caja.
 */
@Composable
fun GastosScreen(onBack: (() -> Unit)? = null) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so state and
    // form survive recompositions of this screen.
    val vm: LiquidacionViewModel = viewModel()
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // The raw input text lives here rather than in ContenidoGastos, so that onAnotar can read it
    // and the Ok branch of the effect can clear it. remember keeps it only across recompositions,
    // not across configuration changes.
    var concepto by remember { mutableStateOf("") }
    var monto by remember { mutableStateOf("") }

    // Keyed on form, so it runs again on every form change. On Ok the fields are emptied first.
    // In both branches the snackbar comes before vm.limpiar: limpiar changes form, which restarts
    // this effect and would cancel a snackbar still showing.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> { concepto = ""; monto = ""; snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> {}
        }
    }

    // Zero contentWindowInsets means the padding handed to the content covers only the top bar,
    // not the system bars.
    Scaffold(
        topBar = {
            CabeceraMarca("Gastos de hoy", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In the Ok branch, onAnotar trims the concept and accepts a comma as the decimal
            // separator, so "12,50" is sent as 12.5. Text that does not parse, such as an empty
            // field or "12a", is sent as 0.0 instead of stopping the call.
            when (val s = state) {
                is UiState.Loading -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { CircularProgressIndicator() }

                is UiState.Error -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls vm.cargar(), which is expected to move state back through
                    // Loading.
                    Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                }

                is UiState.Ok -> ContenidoGastos(
                    datos = s.data,
                    concepto = concepto, monto = monto,
                    guardando = form is FormState.Guardando,
                    onConcepto = { concepto = it }, onMonto = { monto = it },
                    onAnotar = {
                        val c = concepto.trim()
                        val mNum = monto.replace(",", ".").toDoubleOrNull()
                        vm.registrarMovimiento(tipo = "gasto", concepto = c, monto = mNum ?: 0.0)
                        // El snackbar y la limpieza los dispara el LaunchedEffect(form).
                    },
                )
            }
        }
    }
}

/**
 * Quick-pick concepts; choosing one overwrites whatever concept text was typed.
 */
private val ATAJOS = listOf("Gasolina", "Viáticos", "Mototaxi", "Almuerzo", "Recarga de celular")

/**
 * Stateless: every value arrives as a parameter and every edit goes back up through the callbacks,
 * so the caller owns concepto, monto and the saving flag.
 */
@Composable
private fun ContenidoGastos(
    datos: LiquidacionData,
    concepto: String, monto: String,
    guardando: Boolean,
    onConcepto: (String) -> Unit, onMonto: (String) -> Unit,
    onAnotar: () -> Unit,
) {
    // Sin caja, caja cerrada o sin permiso: aviso en vez del formulario.
    if (!datos.hayCaja || !datos.abierta || !datos.puedeOperar) {
        Spacer(Modifier.height(16.dp))
        // The checks run in order, so a missing box always wins. If hayCaja is false, the "Sin
        // caja abierta" title appears even when abierta is also false, and the permission message
        // shows only when both earlier checks pass.
        val titulo = when {
            !datos.hayCaja -> "Sin caja abierta"
            !datos.abierta -> "Tu caja de hoy ya está cerrada"
            else -> "No puedes mover la caja"
        }
        val texto = when {
            // A message supplied in the data replaces the default advice, but only for the no-box
            // case.
            !datos.hayCaja -> datos.mensaje ?: "Pídele al administrador que te abra la caja."
            !datos.abierta -> "Pídele al administrador que la reabra para anotar gastos."
            else -> "Tu rol no permite mover la caja."
        }
        CajitaAviso(icono = Icons.Rounded.Lock, titulo = titulo, detalle = texto, color = ChartPalette.VENCIDA)
        // Returning here means neither the form nor the history is composed while the box cannot
        // be used.
        return
    }

    // Only movements flagged esGasto are listed and counted. The headline total below uses
    // datos.gastos rather than a sum of this list.
    val gastos = datos.movimientos.filter { it.esGasto }

    // Everything sits in one item, so the screen scrolls as a single block and the history rows
    // are all composed at once, not lazily.
    LazyColumn {
        item {
            Spacer(Modifier.height(12.dp))

            // Resumen de gastos del día
            CajitaSuave(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text("Gastado hoy", style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(dineroExacto(datos.gastos),
                            color = ChartPalette.VENCIDA, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall)
                    }
                    Box(Modifier.size(42.dp).clip(CircleShape).background(ChartPalette.VENCIDA),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Payments, null, Modifier.size(22.dp), tint = Color.White)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Shows datos.aEntregar as given, formatted the same way as the expense total.
                Text(
                    "Te toca entregar ${dineroExacto(datos.aEntregar)}",
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(ChartPalette.PAGADO)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            Spacer(Modifier.height(16.dp))
            Text("Anotar un gasto", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))

            CajitaSuave(Modifier.fillMaxWidth(), 16) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip is selected only when the concept exactly equals its label, so
                    // "Gasolina " with a trailing space selects nothing. Tapping the selected chip
                    // clears the concept; tapping another chip replaces it.
                    ATAJOS.forEach { atajo ->
                        FilterChip(
                            selected = concepto == atajo,
                            onClick = { onConcepto(if (concepto == atajo) "" else atajo) },
                            label = { Text(atajo) },
                            shape = RoundedCornerShape(50),
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The chips and this field both write through onConcepto, so they edit the same
                // value.
                CampoTexto(concepto, "¿En qué se gastó?", onConcepto)
                CampoTexto(monto, "Monto", onMonto, tipo = KeyboardType.Decimal)
                Spacer(Modifier.height(10.dp))
                // Disabled while the form is in Guardando, which stops a second tap from sending a
                // duplicate expense before the first one finishes.
                Button(
                    onClick = onAnotar,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !guardando,
                    shape = RoundedCornerShape(50),
                ) {
                    // The spinner and "Guardando..." label replace the add icon only while
                    // guardando is true.
                    if (guardando) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        Text("  Guardando...", fontWeight = FontWeight.Bold)
                    } else {
                        Icon(Icons.Rounded.Add, null, Modifier.size(18.dp))
                        Text(" Anotar gasto", fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Historial de gastos del día
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Gastos de hoy", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall)
                if (gastos.isNotEmpty()) {
                    // Pluralises by count: 1 gives "1 anotado" and 3 gives "3 anotados". The count
                    // is hidden when the list is empty.
                    Text("${gastos.size} anotado${if (gastos.size == 1) "" else "s"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(6.dp))
            CajitaSuave(modifier = Modifier.fillMaxWidth()) {
                // The empty-list text appears instead of rows, so the box never renders empty.
                if (gastos.isEmpty()) {
                    Text("Todavía no anotaste ningún gasto.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    gastos.forEach { FilaGasto(it) }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * One expense row. The concept column takes the remaining width through weight(1f), so long text
 * wraps while the amount stays at the right edge, and the time line is skipped when hora is blank.
 */
@Composable
private fun FilaGasto(m: MovimientoCaja) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(m.concepto, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            if (m.hora.isNotBlank())
                Text(m.hora, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
        }
        // The amount is prefixed with a typographic minus sign and drawn in the overdue colour,
        // marking it as money leaving the box.
        Text("\u2212 ${dineroExacto(m.monto)}", color = ChartPalette.VENCIDA,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}
