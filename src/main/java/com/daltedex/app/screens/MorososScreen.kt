/*
 * Delinquency: two tabs, the delinquent clients and the overdue instalments. MoraViewModel has no
 * init, so the screen loads both lists. The collector filter applies to both, the days-overdue
 * bracket and the pages to the instalments. From a delinquent row the user opens the loan, sends a
 * collection notice (the message the server wrote goes to WhatsApp) and creates or annuls a
 * payment offer.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.Moroso
import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.MoraViewModel
import com.daltedex.app.viewmodel.UiState

/** Tramos de días de atraso de las cuotas vencidas ("" = todos). */
private val TRAMOS = listOf("" to "Todos", "1-7" to "1 a 7 días", "8-30" to "8 a 30 días", "31+" to "Más de 30")

/** Morosos y cuotas vencidas; [pestanaInicial] elige la pestaña de entrada (0 o 1). */
@Composable
fun MorososScreen(onBack: () -> Unit, onVerDetalle: (Int) -> Unit, pestanaInicial: Int) {
    val vm: MoraViewModel = viewModel()
    val contexto = LocalContext.current
    val morosos by vm.morosos.collectAsState()
    val vencidas by vm.vencidas.collectAsState()
    val cobrador by vm.cobrador.collectAsState()
    val mora by vm.mora.collectAsState()
    val avisoListo by vm.avisoListo.collectAsState()
    val avisando by vm.avisando.collectAsState()
    val errorAviso by vm.errorAviso.collectAsState()
    val formOferta by vm.formOferta.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var pestana by remember { mutableIntStateOf(pestanaInicial) }
    var ofertando by remember { mutableStateOf<Moroso?>(null) }
    val datos = (morosos as? UiState.Ok)?.data

    LaunchedEffect(Unit) { vm.cargarMorosos(); vm.cargarVencidas() }
    // El aviso registrado se manda por WhatsApp con el mensaje que escribió el servidor.
    LaunchedEffect(avisoListo) {
        avisoListo?.let { a ->
            val telefono = a.aviso.telefono ?: datos?.morosos?.firstOrNull { it.prestamoId == a.prestamoId }?.telefono
            if (telefono == null || !UbicacionHelper.whatsapp(contexto, telefono, a.aviso.mensaje)) showWhatsAppErrorMessage(snackbar)
            vm.avisoConsumido()
        }
    }
    LaunchedEffect(errorAviso) { errorAviso?.let { snackbar.showSnackbar(it); vm.errorVisto() } }
    LaunchedEffect(formOferta) {
        when (val f = formOferta) {
            is FormState.Ok -> { ofertando = null; snackbar.showSnackbar(f.mensaje); vm.limpiarOferta() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiarOferta() }
            else -> Unit
        }
    }

    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Cobranza",
                subtitulo = datos?.let { "${it.totalClientes} clientes · ${dineroExacto(it.totalVencido)} vencido · hasta ${it.atrasoMax} días" },
                onBack = onBack,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = pestana) {
                Tab(selected = pestana == 0, onClick = { pestana = 0 }, text = { Text("Morosos") })
                Tab(selected = pestana == 1, onClick = { pestana = 1 }, text = { Text("Cuotas vencidas") })
            }
            Filtros(listOf("0" to "Todos") + datos?.cobradores.orEmpty().map { it.id.toString() to it.nombre }, cobrador.toString()) {
                vm.elegirCobrador(it.toInt())
            }
            if (pestana == 0) when (val s = morosos) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargarMorosos() }
                is UiState.Ok -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (s.data.morosos.isEmpty()) item { Vacio("No hay clientes con cuotas vencidas.") }
                    items(s.data.morosos, key = { it.prestamoId }) { m ->
                        CajitaSuave(Modifier.fillMaxWidth(), onClick = { onVerDetalle(m.prestamoId) }) {
                            Text(m.cliente, fontWeight = FontWeight.Bold)
                            Text("${m.cuotasVencidas} cuotas vencidas · ${dineroExacto(m.vencido)} · ${m.diasAtraso} días", color = crediRojo)
                            Text("Deuda ${dineroExacto(m.deuda)}${m.cobrador?.let { " · $it" }.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                            m.ultimoAviso?.let { Text("Avisado ${it.total} ${if (it.total == 1) "vez" else "veces"} · ${it.tipoNombre} (${it.por.orEmpty()})", style = MaterialTheme.typography.bodySmall) }
                            m.oferta?.let { Text("Oferta: paga ${dineroExacto(it.montoPagar)} hasta ${fechaPeru(it.vence)}", style = MaterialTheme.typography.bodySmall) }
                            Row {
                                if (s.data.puedeAvisar) TextButton(onClick = { vm.avisar(m.prestamoId, m.tramo) }, enabled = avisando == 0) { Text("Avisar por WhatsApp") }
                                if (s.data.puedeOfertar) {
                                    if (m.oferta == null) TextButton(onClick = { ofertando = m }) { Text("Oferta") }
                                    else TextButton(onClick = { vm.anularOferta(m.prestamoId) }) { Text("Anular oferta", color = crediRojo) }
                                }
                            }
                        }
                    }
                }
            } else {
                Filtros(TRAMOS, mora) { vm.elegirMora(it) }
                when (val s = vencidas) {
                    is UiState.Loading -> Cargando()
                    is UiState.Error -> ErrorCarga(s.message) { vm.cargarVencidas() }
                    is UiState.Ok -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item { Text("${s.data.total} cuotas · ${dineroExacto(s.data.totalFalta)} · ${s.data.totalClientes} clientes", fontWeight = FontWeight.SemiBold) }
                        if (s.data.cuotas.isEmpty()) item { Vacio("No hay cuotas vencidas en este tramo.") }
                        items(s.data.cuotas, key = { it.cuotaId }) { c ->
                            CajitaSuave(Modifier.fillMaxWidth(), onClick = { onVerDetalle(c.prestamoId) }) {
                                Text(c.cliente, fontWeight = FontWeight.Bold)
                                Text("Cuota ${c.numero}/${c.numCuotas} · venció ${fechaPeru(c.fechaVencimiento)} · ${c.dias} días")
                                Text("Falta ${dineroExacto(c.falta)}${c.cobrador?.let { " · $it" }.orEmpty()}", color = crediRojo)
                            }
                        }
                        item {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                                TextButton(onClick = { vm.cargarVencidas(s.data.pagina - 1) }, enabled = s.data.pagina > 1) { Text("Anterior") }
                                Text("Página ${s.data.pagina} de ${s.data.paginas}")
                                TextButton(onClick = { vm.cargarVencidas(s.data.pagina + 1) }, enabled = s.data.pagina < s.data.paginas) { Text("Más") }
                            }
                        }
                    }
                }
            }
        }
    }
    ofertando?.let { m -> DialogoOferta(m, formOferta is FormState.Guardando, { ofertando = null }) { a, monto, vence, perdona, nota -> vm.crearOferta(m.prestamoId, a, monto, vence, perdona, nota) } }
}

/** Una fila de chips con una sola opción elegida. */
@Composable
private fun Filtros(opciones: List<Pair<String, String>>, elegida: String, onElegir: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        opciones.forEach { (clave, nombre) -> FilterChip(selected = elegida == clave, onClick = { onElegir(clave) }, label = { Text(nombre) }) }
    }
}

/** La oferta de pago de un moroso: alcance, monto final, vigencia, mora perdonada y nota. */
@Composable
private fun DialogoOferta(m: Moroso, guardando: Boolean, onCancelar: () -> Unit, onGuardar: (String, Double, String, Boolean, String) -> Unit) {
    var alcance by remember { mutableStateOf("vencido") }
    var monto by remember { mutableStateOf("%.2f".format(java.util.Locale.US, m.vencido)) }
    var vence by remember { mutableStateOf(Reloj.hoyISO()) }
    var perdona by remember { mutableStateOf(true) }
    var nota by remember { mutableStateOf("") }
    val vMonto = monto.replace(",", ".").toDoubleOrNull() ?: 0.0
    AlertDialog(
        onDismissRequest = onCancelar,
        title = { Text("Oferta de pago") },
        text = {
            Column {
                Text("${m.cliente} · vencido ${dineroExacto(m.vencido)} · deuda ${dineroExacto(m.deuda)}", style = MaterialTheme.typography.bodySmall)
                CampoSeleccion(alcance, "Sobre", listOf("vencido" to "Lo vencido", "total" to "Toda la deuda"), { alcance = it })
                CampoTexto(monto, "Paga en total", { monto = it }, tipo = KeyboardType.Decimal)
                CampoTexto(vence, "Vale hasta (aaaa-mm-dd)", { vence = it })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = perdona, onCheckedChange = { perdona = it })
                    Text("Perdonar la mora")
                }
                CampoTexto(nota, "Nota", { nota = it })
            }
        },
        confirmButton = { TextButton(onClick = { onGuardar(alcance, vMonto, vence, perdona, nota) }, enabled = vMonto > 0 && !guardando) { Text("Guardar oferta") } },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
    )
}
