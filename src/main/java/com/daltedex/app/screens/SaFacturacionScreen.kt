/*
 * The platform's billing: the month's, last month's, the year's and the total income, the income
 * by month, and the subscription payments page by page under the chosen filters (company, dates,
 * method, annulled ones). Each payment (ListaFacturacionItem) opens or shares its receipt and can
 * be annulled with a reason. A payment is registered from the button; DialogoPago is also the
 * renewal dialog of a company's file.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.R
import com.daltedex.app.components.CajitaDato
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.charts.BarChart
import com.daltedex.app.components.charts.Barra
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.dineroCorto
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.SaEmpresaMini
import com.daltedex.app.models.SaOpcion
import com.daltedex.app.models.SaPagoFacturacion
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SaFacturacionViewModel
import com.daltedex.app.viewmodel.SaFiltrosFacturacion
import com.daltedex.app.viewmodel.UiState
import java.util.Locale

/** Facturación de la plataforma: cobros de suscripciones, con filtros y comprobantes. */
@Composable
fun SaFacturacionScreen(onBack: () -> Unit) {
    // The view model comes from viewModel(); every flow below is read through collectAsState.
    val vm: SaFacturacionViewModel = viewModel()
    val datos by vm.datos.collectAsState()
    // The payment rows come from their own flow, not from datos; the totals, the chart and the
    // page numbers come from datos.
    val pagos by vm.pagos.collectAsState()
    val filtros by vm.filtros.collectAsState()
    val cargandoMas by vm.cargandoMas.collectAsState()
    val catalogos by vm.catalogos.collectAsState()
    val bajando by vm.bajando.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Three independent flags open the register, filter and annul dialogs; an annul is open while
    // anulando holds a payment.
    var registrando by remember { mutableStateOf(false) }
    var filtrando by remember { mutableStateOf(false) }
    var anulando by remember { mutableStateOf<SaPagoFacturacion?>(null) }
    // The last lambda closes the register and annul dialogs; the filter dialog closes itself when
    // it applies.
    AvisoResultado(form, snackbar, vm::limpiar) { registrando = false; anulando = null }
    val guardando = form is FormState.Guardando
    // The same payment methods feed both the register dialog and the filter dialog.
    val metodos = catalogos?.metodosPago.orEmpty()

    // The filter icon goes in the bar's right slot and the add button opens the register dialog.
    PantallaSa(
        titulo = "Facturación",
        snackbar = snackbar,
        onBack = onBack,
        derecha = { IconButton(onClick = { filtrando = true }) { Icon(Icons.Rounded.FilterList, "Filtrar", tint = Color.White) } },
        boton = { FloatingActionButton(onClick = { registrando = true }) { Icon(Icons.Rounded.Add, "Registrar pago") } },
    ) {
        segunEstado(datos, vm::cargar) { d ->
            item {
                // Four triples of label, amount and 3D icon; the content lambda destructures each
                // triple and receives the modifier m to pass on to CajitaDato.
                DeADos(
                    listOf(
                        Triple("Este mes · ${d.kpi.pagosMes} pagos", d.kpi.mes, R.drawable.ic3d_dinero),
                        Triple("Mes anterior", d.kpi.mesAnterior, R.drawable.ic3d_recibo),
                        Triple("Este año", d.kpi.anio, R.drawable.ic3d_grafico),
                        Triple("Desde el inicio", d.kpi.total, R.drawable.ic3d_ganancia),
                    )
                ) { (etiqueta, valor, icono), m -> CajitaDato(Icons.Rounded.Add, etiqueta, dineroCorto(valor), VERDE, m, icono3d = icono) }
            }
            // One bar per month, using each month's label and total from d.porMes.
            item { CajitaSuave { BarChart("Cobrado por mes", d.porMes.map { Barra(it.etiqueta, it.total) }) } }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count and the amount come from d as the server sent them, not from the
                    // rows loaded in pagos.
                    Text(
                        "${d.totalRegistros} pagos · ${dineroExacto(d.totalFiltrado)}",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Shown only when filtros.activos; it applies a fresh SaFiltrosFacturacion(),
                    // that is, the default filters.
                    if (filtros.activos) TextButton(onClick = { vm.filtrar(SaFiltrosFacturacion()) }) { Text("Quitar filtros") }
                }
            }
            if (pagos.isEmpty()) item { Vacio("No hay pagos con estos filtros.") }
            // Keyed by payment id so rows keep their identity when more pages arrive.
            items(pagos, key = { it.id }) { p ->
                CajitaSuave { ListaFacturacionItem(p, bajando, { pago, compartir -> vm.comprobante(pago.id, compartir) }, { anulando = it }) }
            }
            // Shown while the current page is below the page count, e.g. page 2 of 3 shows it and
            // page 3 of 3 does not; it is disabled while a page is loading.
            if (d.pagina < d.paginas) item {
                OutlinedButton(onClick = vm::cargarMas, enabled = !cargandoMas, modifier = Modifier.fillMaxWidth()) {
                    Text(if (cargandoMas) "Cargando..." else "Ver más")
                }
            }
        }
    }

    // Null until datos is Ok; the register and filter dialogs still open then, with empty company
    // and day lists.
    val cargados = (datos as? UiState.Ok)?.data
    val empresas = cargados?.empresas.orEmpty()
    // The amount starts at 0.0, which soles shows as an empty field until a company is picked.
    // conSinCobro is left at false, so the ignored sinCobro argument is always false here, and the
    // arguments are reordered for vm.registrar.
    if (registrando) DialogoPago(
        titulo = "Registrar pago",
        montoInicial = 0.0,
        dias = cargados?.diasPago.orEmpty(),
        metodos = metodos,
        guardando = guardando,
        onCancelar = { registrando = false },
        empresas = empresas,
    ) { empresa, dias, _, monto, metodo, fecha, referencia, nota -> vm.registrar(empresa, monto, metodo, fecha, dias, referencia, nota) }
    // remember is keyed by p.id and lives inside let, so each annulment starts with an empty
    // reason.
    anulando?.let { p ->
        var motivo by remember(p.id) { mutableStateOf("") }
        DialogoSa("Anular ${p.numDoc}", "Anular", guardando, { anulando = null }, { vm.anular(p.id, motivo) }) {
            Text("${p.empresa} · ${dineroExacto(p.monto)}")
            CampoTexto(motivo, "Motivo de la anulación", { motivo = it })
        }
    }
    // Confirming closes the dialog before applying the chosen filters.
    if (filtrando) DialogoFiltros(filtros, empresas, metodos, { filtrando = false }) { filtrando = false; vm.filtrar(it) }
}

@Composable
private fun DialogoFiltros(
    inicial: SaFiltrosFacturacion,
    empresas: List<SaEmpresaMini>,
    metodos: List<SaOpcion>,
    onCancelar: () -> Unit,
    onFiltrar: (SaFiltrosFacturacion) -> Unit,
) {
    // Remembered without key, but the dialog leaves composition when filtrando is false, so each
    // opening starts again from the current filters.
    var f by remember { mutableStateOf(inicial) }
    DialogoSa("Filtrar pagos", "Filtrar", false, onCancelar, { onFiltrar(f) }) {
        // The company is kept as an Int id; "0" is the "Todas" option and is turned back with
        // toInt.
        CampoSeleccion("${f.empresa}", "Empresa", listOf("0" to "Todas") + empresas.map { "${it.id}" to it.nombre }, { f = f.copy(empresa = it.toInt()) })
        CampoTexto(f.desde, "Desde (aaaa-mm-dd)", { f = f.copy(desde = it) })
        CampoTexto(f.hasta, "Hasta (aaaa-mm-dd)", { f = f.copy(hasta = it) })
        CampoSeleccion(f.metodo, "Método", listOf("" to "Todos") + metodos.map { it.clave to it.nombre }, { f = f.copy(metodo = it) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(f.anulados, { f = f.copy(anulados = it) })
            Text("Incluir anulados")
        }
    }
}

/**
 * Registrar un pago de suscripción o renovar una empresa. Con [empresas] se elige la empresa y el
 * monto toma el precio de su plan; con [conSinCobro] se puede renovar sin registrar un cobro.
 */
@Composable
internal fun DialogoPago(
    titulo: String,
    montoInicial: Double,
    dias: List<Int>,
    metodos: List<SaOpcion>,
    guardando: Boolean,
    onCancelar: () -> Unit,
    empresas: List<SaEmpresaMini> = emptyList(),
    conSinCobro: Boolean = false,
    onGuardar: (empresaId: Int, dias: Int, sinCobro: Boolean, monto: Double, metodo: String, fecha: String, referencia: String, nota: String) -> Unit,
) {
    // A positive amount is written with two decimals and a dot, e.g. 49.9 becomes "49.90"; zero or
    // a negative amount gives an empty field.
    fun soles(v: Double) = if (v > 0) String.format(Locale.US, "%.2f", v) else ""
    // The company stays 0 until one is picked; in the renewal dialog no companies are offered, so
    // 0 is what reaches onGuardar.
    var empresa by remember { mutableStateOf(0) }
    // The default is 30 days when offered, otherwise the first option, otherwise 0, e.g. [15, 60]
    // gives 15; keyed on dias, so a new list resets the choice.
    var diasElegidos by remember(dias) { mutableStateOf(if (30 in dias) 30 else dias.firstOrNull() ?: 0) }
    var sinCobro by remember { mutableStateOf(false) }
    var monto by remember { mutableStateOf(soles(montoInicial)) }
    // Defaults to the first method's clave, or empty with no methods; keyed on metodos so a new
    // list resets it.
    var metodo by remember(metodos) { mutableStateOf(metodos.firstOrNull()?.clave.orEmpty()) }
    // Seeded with today's date from Reloj.hoyISO.
    var fecha by remember { mutableStateOf(Reloj.hoyISO()) }
    var referencia by remember { mutableStateOf("") }
    var nota by remember { mutableStateOf("") }
    DialogoSa(titulo, "Guardar", guardando, onCancelar, {
        // A comma is accepted as decimal mark, e.g. "49,90" becomes 49.9; a blank or unreadable
        // amount becomes 0.0. All values are sent even when sinCobro hides their fields.
        onGuardar(empresa, diasElegidos, sinCobro, monto.replace(',', '.').toDoubleOrNull() ?: 0.0, metodo, fecha, referencia, nota)
    }) {
        // Picking a company also replaces the amount with its plan price; first finds it because
        // the id came from the same list.
        if (empresas.isNotEmpty()) CampoSeleccion("$empresa", "Empresa", empresas.map { "${it.id}" to it.nombre }, { id ->
            empresa = id.toInt()
            monto = soles(empresas.first { it.id == empresa }.planPrecio ?: 0.0)
        })
        // A choice of 0 days is labelled as not extending the subscription.
        CampoSeleccion("$diasElegidos", "Días", dias.map { "$it" to if (it == 0) "Sin extender la suscripción" else "$it días" }, { diasElegidos = it.toInt() })
        if (conSinCobro) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(sinCobro, { sinCobro = it })
            Text("Sin cobro (cortesía)")
        }
        // With sinCobro checked the payment fields are hidden, but their values remain in state
        // and are still passed to onGuardar.
        if (!sinCobro) {
            CampoTexto(monto, "Monto (S/)", { monto = it }, tipo = KeyboardType.Decimal)
            CampoSeleccion(metodo, "Método de pago", metodos.map { it.clave to it.nombre }, { metodo = it })
            CampoTexto(fecha, "Fecha de pago (aaaa-mm-dd)", { fecha = it })
            CampoTexto(referencia, "N.° de operación", { referencia = it })
            CampoTexto(nota, "Nota", { nota = it })
        }
    }
}
