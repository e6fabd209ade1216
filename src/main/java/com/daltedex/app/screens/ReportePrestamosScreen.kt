/*
 * Renders the loan report screen: a scaffold with a brand header and a snackbar host, whose list
 * body is built by contenidoLista from the view model's state, filters and generating flag.
 * Notices from the view model appear as snackbars and are cleared after display. A local flag
 * opens DialogoRango, and its confirmed dates are passed to the view model.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.models.ReportePrestamosData
import com.daltedex.app.viewmodel.ReportePrestamosViewModel
import com.daltedex.app.viewmodel.UiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import com.daltedex.app.models.CobradorFiltro
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.TotalesPrestamos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.models.PrestamoReporte
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.daltedex.app.models.GrupoPrestamos

@Composable
fun ReportePrestamosScreen(
    onBack: (() -> Unit)? = null,
    onAbrirPrestamo: (Int) -> Unit = {}
) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so filters and state
    // survive recomposition and configuration changes.
    val vm: ReportePrestamosViewModel = viewModel()
    val state by vm.state.collectAsState()
    val f = vm.filtros.collectAsState()
    val generando by vm.generando.collectAsState()
    val aviso by vm.aviso.collectAsState()
    val snackbarHost = remember { SnackbarHostState() }
    // Diálogo propio de rango de fechas.
    var verRango by remember { mutableStateOf(false) }

    // Muestra el aviso pendiente y lo limpia una vez mostrado.
    LaunchedEffect(aviso) {
        // showSnackbar suspends until the snackbar is dismissed, so the notice is cleared only
        // after it was shown; a new aviso value cancels this run and restarts the effect.
        aviso?.let {
            snackbarHost.showSnackbar(it)
            vm.limpiarAviso()
        }
    }

    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Reporte de préstamos",
                subtitulo = "Hechos, nuevos y recurrentes",
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // The trailing lambda lets list items open or close the range dialog by setting
            // verRango.
            contenidoLista(onAbrirPrestamo, f, vm, state, generando) { verRango = it }
        }
    }

    if (verRango) {
        // The safe cast gives null for any state other than Ok, so the dialog then starts with no
        // initial dates.
        val r = state as? UiState.Ok<ReportePrestamosData>
        DialogoRango(
            desdeInicial = r?.data?.desde,
            hastaInicial = r?.data?.hasta,
            onCancelar = { verRango = false },
            onListo = { d, h ->
                vm.rango(d, h)
                verRango = false
            })
    }
}

/*
 * Builds the items of a lazy list for a loan report: one header item with filter chip rows, then
 * content that depends on the load state, then a bottom spacer. Each chip reads the current
 * filters from the State objects passed in and changes a filter by calling a method on the view
 * model. The only value written here is verRango, which the Rango chip sets so the caller can open
 * its range picker. On error, retry calls vm.cargar(). Loaded data and the export, day and
 * open-loan callbacks are handed on to contenido.
 */
// Contenido de la lista del reporte: filas de filtros, lo que depende del estado de carga y el pie.
@OptIn(ExperimentalMaterial3Api::class)
private fun LazyListScope.contenidoLista(
    onAbrirPrestamo: (Int) -> Unit,
    filtros: State<ReportePrestamosViewModel.Filtros>,
    vm: ReportePrestamosViewModel,
    state: UiState<ReportePrestamosData>,
    generando: String?,
    verRango: (Boolean) -> Unit,
) {
    val f by filtros

    // All filter rows sit inside a single item, so they scroll together as one block above the
    // report content.
    item {
        Spacer(Modifier.height(10.dp))

        // Fila 1: período.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair is a filter value and its label. A chip shows as selected when f.rapido
            // equals its value, so tapping "Ayer" calls vm.rapido("ayer").
            items(
                listOf("hoy" to "Hoy", "ayer" to "Ayer", "semana" to "Esta semana", "mes" to "Este mes")
            ) { (valor, etiqueta) ->
                FilterChip(
                    selected = f.rapido == valor,
                    onClick = { vm.rapido(valor) },
                    label = { Text(etiqueta) },
                    shape = RoundedCornerShape(50),
                )
            }
            // Shown as selected when rapido is blank, meaning none of the quick periods applies.
            // Tapping it does not change any filter. It only sets verRango to true.
            item {
                FilterChip(
                    selected = f.rapido.isBlank(),
                    onClick = { verRango(true) },
                    label = { Text("Rango") },
                    leadingIcon = { Icon(Icons.Filled.DateRange, null, Modifier.size(16.dp)) },
                    shape = RoundedCornerShape(50),
                )
            }
        }

        // Fila 2: tipo de préstamo y base de la fecha.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(top = 4.dp),
        ) {
            items(
                listOf("" to "Todos", "nuevos" to "Solo nuevos", "recurrentes" to "Solo recurrentes")
            ) { (valor, etiqueta) ->
                FilterChip(
                    selected = f.tipo == valor,
                    onClick = { vm.tipo(valor) },
                    label = { Text(etiqueta) },
                    shape = RoundedCornerShape(50),
                )
            }
            item {
                // Toggles base between "inicio" and "registro". Any value other than "inicio"
                // shows the registro label, and a tap switches it to "inicio".
                FilterChip(
                    selected = f.base == "inicio",
                    onClick = { vm.base(if (f.base == "inicio") "registro" else "inicio") },
                    label = {
                        Text(
                            if (f.base == "inicio") "Por fecha de inicio"
                            else "Por fecha en que se hizo"
                        )
                    },
                    shape = RoundedCornerShape(50),
                )
            }
        }

        // Fila 3: cobradores, solo si el reporte cargado trae alguno.
        val cobradores = (state as? UiState.Ok)?.data?.cobradores.orEmpty()
        // Collectors are read only from an Ok state, and orEmpty turns a null into an empty list.
        // During Loading or Error the whole row disappears.
        if (cobradores.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 4.dp)) {
                cobradorChips(cobradores, vm, filtros)
            }
        }
    }

    // Contenido según el estado de la carga.
    when (val s = state) {
        is UiState.Loading -> item { Cargando() }
        is UiState.Error -> item { EstadoError(s, vm) }
        is UiState.Ok -> contenido(
            d = s.data,
            generando = generando,
            onExportar = exportarCallback(vm),
            onDia = diaCallback(vm),
            onAbrirPrestamo = onAbrirPrestamo,
        )
        else -> {}
    }

    // Appended in every state, including the else branch, which adds no items.
    item { Spacer(Modifier.height(60.dp)) }
}

/*
 * Builds parts of a loan report screen in Jetpack Compose: collector filter chips, an error panel
 * with a retry button, small callback factories that turn UI events into view model calls, and the
 * lazy list body for loaded data. Chip highlighting reads the shared Filtros state, while chip
 * clicks, retries, exports and range changes all go to ReportePrestamosViewModel.
 */
private fun LazyListScope.cobradorChips(
    cobradores: List<CobradorFiltro>,
    vm: ReportePrestamosViewModel,
    f: State<ReportePrestamosViewModel.Filtros>
) {
    item {
        FilterChip(
            selected = f.value.cobrador == 0,
            onClick = { vm.cobrador(0) },
            label = { Text("Todos") },
            shape = RoundedCornerShape(50)
        )
    }
    items(cobradores) { c ->
        FilterChip(
            selected = f.value.cobrador == c.id,
            onClick = { vm.cobrador(c.id) },
            label = { Text(c.nombre) },
            shape = RoundedCornerShape(50)
        )
    }
}

@Composable
private fun LazyItemScope.EstadoError(s: UiState<*>, vm: ReportePrestamosViewModel) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text((s as UiState.Error).message, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        // Retry simply reruns vm.cargar(), with no extra reset of filters here.
        Button(onClick = { vm.cargar() }) {
            Text("Reintentar")
        }
    }
}

private fun exportarCallback(vm: ReportePrestamosViewModel): (String) -> Unit = { vm.exportar(it) }

// Tapping a day narrows the range to that single day
private fun diaCallback(vm: ReportePrestamosViewModel): (String) -> Unit = { vm.rango(it, it) }

/**
 * Closes the range picker without touching the view model's range.
 */
private fun cerrarRangoCallback(verRango: MutableState<Boolean>): () -> Unit = { verRango.value = false }

/**
 * The picker is hidden before vm.rango runs, and both strings are passed in the order the picker
 * supplies them.
 */
private fun aplicarRangoCallback(
    vm: ReportePrestamosViewModel,
    verRango: MutableState<Boolean>
): (String, String) -> Unit = { d, h ->
    verRango.value = false
    vm.rango(d, h)
}

private fun LazyListScope.contenido(
    d: ReportePrestamosData,
    generando: String?,
    onExportar: (String) -> Unit,
    onDia: (String) -> Unit,
    onAbrirPrestamo: (Int) -> Unit
) {
    // The header item is always emitted, so totals and export controls show even when there are no
    // rows.
    val t = d.totales
    contenido(d, t, generando, onExportar)
    // With no rows the function returns here, leaving only the header and the empty message.
    if (d.filas.isEmpty()) {
        item { Text("Sin préstamos") }
        return
    }
    item { Text("Por día", style = MaterialTheme.typography.titleMedium) }
    item { DiaGrupos(d, onDia) }
    item { Text("Préstamos", style = MaterialTheme.typography.titleMedium) }
    item { CobradorGrupos(d) }
    item { DetalleTitulo(d) }
    // Keys from PrestamoKey must be unique across the list, because LazyColumn throws on
    // duplicate keys. Tapping a card opens it by its id.
    items(d.filas, key = { PrestamoKey(it) }) { p ->
        TarjetaPrestamo(p) { onAbrirPrestamo(p.id) }
    }
    item { Spacer(Modifier.height(24.dp)) }
}

/*
 * Builds the top of a loans report inside a lazy list. It shows a heading for the period, four
 * count and money tiles, and, when the report allows it, Excel and PDF export buttons. The caller
 * passes the report, the precomputed totals and `generando`, which holds the format key being
 * exported, or null when no export is running. The buttons send "xlsx" or "pdf" to `onExportar`,
 * and the button contents compare `generando` against those same strings. Both sides must
 * therefore use identical keys.
 */
private fun LazyListScope.contenido(
    r: ReportePrestamosData,
    totales: TotalesPrestamos,
    generando: String?,
    onExportar: (String) -> Unit
) {
    // Everything goes into a single list item, so the heading, tiles and buttons scroll and
    // recompose as one block.
    item {
        // Encabezado: qué rango y por cuál base se está viendo.
        val s = r.periodo + if (r.base == "inicio") " · por fecha de inicio" else ""
        Text(
            s,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp)
        )

        // Captación: los 4 números en dos filas.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each `weight(1f)` gives the two tiles equal halves of the row after the 8.dp gap.
            Numero("Préstamos hechos", "${totales.n}", "en el periodo", MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
            Numero("Clientes nuevos", "${totales.nuevos}", "primer préstamo", ChartPalette.PAGADO, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Numero("Recurrentes", "${totales.recurrentes}", "ya tenían uno", ChartPalette.PARCIAL, Modifier.weight(1f))
            // Interest gets no tile of its own; it is formatted with `dineroExacto` and passed
            // alongside the capital figure.
            Numero("Capital prestado", dineroExacto(totales.capital), "interés ${dineroExacto(totales.interes)}", ChartPalette.ACTIVO, Modifier.weight(1f))
        }

        // Export — solo si puede exportar.
        if (r.puedeExportar) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons are enabled only while `generando` is null, so a second export
                // cannot be started from here while one is in progress.
                OutlinedButton(
                    onClick = { onExportar("xlsx") },
                    modifier = Modifier.weight(1f),
                    enabled = generando == null,
                    shape = RoundedCornerShape(50)
                ) { contenidoBotonXlsx(generando) }
                OutlinedButton(
                    onClick = { onExportar("pdf") },
                    modifier = Modifier.weight(1f),
                    enabled = generando == null,
                    shape = RoundedCornerShape(50)
                ) { contenidoBotonPdf(generando) }
            }
        }
    }
}

@Composable
private fun RowScope.contenidoBotonXlsx(generando: String?) {
    Icon(Icons.Default.GridOn, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.size(6.dp))
    // The spinner appears only when this button's own format is the one being generated. During a
    // PDF export, this button is disabled but shows no spinner.
    if (generando == "xlsx") {
        CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp, color = ChartPalette.ACTIVO)
        Spacer(Modifier.size(6.dp))
    }
    Text("Excel", fontSize = 12.sp)
}

@Composable
private fun RowScope.contenidoBotonPdf(generando: String?) {
    Icon(Icons.Default.PictureAsPdf, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.size(6.dp))
    // Mirrors the Excel content, keyed on "pdf" instead.
    if (generando == "pdf") {
        CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp, color = ChartPalette.ACTIVO)
        Spacer(Modifier.size(6.dp))
    }
    Text("PDF", fontSize = 12.sp)
}

/*
 * Builds the parts of a loan report screen in Compose: stat boxes, section titles, export labels,
 * and summaries grouped by day and by collector, each drawn in a soft box. Both grouped summaries
 * walk their lists in ReportePrestamosData. Only day groups can be tapped. The export labels read
 * one shared "generando" format string, so only the button for the format in progress changes its
 * text.
 */
/**
 * The value is held to one line, and the sub line is drawn only when sub is non-null.
 */
@Composable
private fun Numero(etiqueta: String, valor: String, sub: String?, color: Color, modifier: Modifier) {
    CajitaSuave(modifier, 12) {
        Text(etiqueta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(valor, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = color,
            maxLines = 1)
        sub?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
private fun Titulo(t: String) {
    Text(t, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
}

// Botones de exportación: las etiquetas avisan si se está generando y cuál.
private fun exportarPdf(onExportar: (formato: String) -> Unit) = onExportar("pdf")
@Composable
private fun RowScope.ExcelLabel(generando: String?) = Text(if (generando == "xlsx") "Generando…" else "Excel")
@Composable
private fun RowScope.PdfLabel(generando: String?) = Text(if (generando == "pdf") "Generando…" else "PDF")

/**
 * Fallback text for a group whose name field is null.
 */
private const val SIN_DATO = "—"

/* ---- Resúmenes agrupados ---- */
@Composable
private fun LazyItemScope.DiaGrupos(d: ReportePrestamosData, onDia: (String) -> Unit) {
    CajitaSuave(Modifier.fillMaxWidth(), 12) {
        CabeceraGrupo("Día")
        // A divider goes before every row except the first, so three groups get two dividers.
        d.porDia.forEachIndexed { i, g ->
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 2.dp))
            // A null day passes no action, and the remembered lambda is reused until onDia or the
            // day changes.
            val clave = g.dia
            // Solo los grupos con día tienen acción al tocarlos
            FilaGrupo(g.diaTxt ?: g.dia ?: SIN_DATO, g, clave?.let { remember(onDia, it) { { onDia(it) } } })
        }
    }
}

@Composable
private fun LazyItemScope.CobradorGrupos(d: ReportePrestamosData) {
    CajitaSuave(Modifier.fillMaxWidth(), 12) {
        CabeceraGrupo("Cobrador")
        d.porCobrador.forEachIndexed { i, g ->
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 2.dp))
            FilaGrupo(g.cobrador ?: SIN_DATO, g)
        }
    }
}

/* ---- Detalle ---- */
@Composable
private fun LazyItemScope.DetalleTitulo(d: ReportePrestamosData) {
    // The count is the row total, so three rows read "Detalle (3)".
    Titulo("Detalle (${d.filas.size})")
}
private fun PrestamoKey(it: PrestamoReporte) = it.id

/*
 * Builds a Compose header row: a caller-given label that stretches across the free width, then
 * three fixed short labels, all in the same small, muted text style.
 */
// Draws the header row of a group, with its label and the totals columns.
@Composable
private fun CabeceraGrupo(primera: String) {
    // Top alignment keeps the first lines of all labels level if the first label wraps onto more
    // lines than the fixed ones.
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) gives this label all the width the three fixed labels leave over, so it
        // pushes them to the right edge.
        Text(
            primera, Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Fixed labels take only their natural width and are spaced only by start padding: 6 dp
        // before this one and 10 dp before each of the next two.
        Text(
            "Total", Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            "Nuevos", Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This is the last label and has no end padding, so it sits flush against the row's right
        // edge.
        Text(
            "Recur.", Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Renders one group row. When onClick is null the row has no click handler and the name uses the
 * normal surface colour. Passing a callback both enables clicks and tints the name with
 * ChartPalette.ACTIVO.
 */
@Composable
private fun FilaGrupo(nombre: String, g: GrupoPrestamos, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this column take all leftover width, which pushes the three counts to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(nombre, fontWeight = FontWeight.SemiBold,
                color = if (onClick != null) ChartPalette.ACTIVO else MaterialTheme.colorScheme.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
            Text(dineroExacto(g.capital), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
        // The fixed start paddings on these three numbers set their horizontal spacing. Changing
        // one shifts every count to its right.
        Text("${g.n}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
        Text("${g.nuevos}", color = ChartPalette.PAGADO, modifier = Modifier.padding(start = 28.dp))
        Text("${g.recurrentes}", color = ChartPalette.PARCIAL, modifier = Modifier.padding(start = 34.dp, end = 8.dp))
    }
}

/*
 * Renders one loan from a report as a card whose text comes from PrestamoReporte fields, with a
 * fixed fallback for each nullable field. The card uses dineroExacto for the capital and fechaHora
 * for the creation time, which it reformats by reading fixed character positions. The badge color
 * comes from the loan's nuevo flag and tints both the label and its background; a tap opens it.
 */
// Card for one loan: client, number, date and collector on the left; capital and a new/recurring badge on the right.
@Composable
private fun TarjetaPrestamo(p: PrestamoReporte, onClick: () -> Unit) {
    // For example, a loan with nuevo false gets PARCIAL for both its amount and its tag.
    val color = if (p.nuevo) ChartPalette.PAGADO else ChartPalette.PARCIAL
    CajitaSuave(Modifier.fillMaxWidth().padding(vertical = 4.dp), 12, onClick = onClick) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all width left over after the right column takes its
            // natural size, so a long client name is cut with an ellipsis instead of pushing the
            // amount off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(p.cliente ?: "—", fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                // A null creadoEn shows an em dash, and a value shorter than 16 characters is
                // printed unchanged. A null modalidad becomes an empty string, which leaves a
                // trailing space after the installment count.
                Text("N.° ${p.numero} · ${fechaHora(p.creadoEn)} · ${p.numCuotas} ${p.modalidad ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                // A null cobrador reads "Sin cobrador", while a null estado becomes an empty
                // string.
                Text("${p.cobrador ?: "Sin cobrador"} · ${p.estado ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(dineroExacto(p.capital), fontWeight = FontWeight.Bold)
                // The first padding sits outside the clip, so it spaces the badge from the amount.
                // The second sits inside the tinted background and forms the pill's inner spacing.
                // RoundedCornerShape(50) rounds the ends fully.
                Text(
                    text = if (p.nuevo) "Nuevo" else "Recurrente",
                    color = color,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(color.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
        }
    }
}

// Turns "yyyy-MM-dd?HH:mm..." into "dd/MM HH:mm"; shorter values are returned unchanged.
private fun fechaHora(f: String?): String =
    if (f != null && f.length >= 16) "${f.substring(8, 10)}/${f.substring(5, 7)} ${f.substring(11, 16)}" else f ?: "—"

/*
 * Shows a two-step date-range dialog in which one Material 3 date picker collects a start day and
 * then an end day, and passes both to onListo as ISO yyyy-MM-dd strings. Dates convert between
 * strings and the picker's epoch milliseconds at UTC midnight. The remembered step counter and
 * saved start day decide the title, the button label and what confirm does.
 */
// ---- Selector de rango de fechas (dos elecciones: desde y hasta) --------
@Composable
fun DialogoRango(
    desdeInicial: String?,
    hastaInicial: String?,
    onCancelar: () -> Unit,
    onListo: (String, String) -> Unit
) {
    // Fecha ISO (yyyy-MM-dd) a milisegundos UTC; null si falta o no se puede leer
    fun aMillis(f: String?): Long? = runCatching {
        // The !! turns a null input into an exception that runCatching absorbs, so a missing date
        // and unparseable text both give null.
        java.time.LocalDate.parse(f!!).atStartOfDay(java.time.ZoneOffset.UTC)
            .toInstant().toEpochMilli()
    }.getOrNull()

    // Reads the millis at UTC, like aMillis, so a day converted both ways comes back unchanged.
    fun aFecha(ms: Long): String =
        java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneOffset.UTC)
            .toLocalDate().toString()

    // Value 1 means the end day is being chosen, and the same picker state serves both steps.
    var paso by remember { mutableStateOf(0) } // 0 = eligiendo "desde"
    var desde by remember { mutableStateOf<String?>(null) }
    val estado = androidx.compose.material3.rememberDatePickerState(
        initialSelectedDateMillis = aMillis(if (paso == 0) desdeInicial else hastaInicial)
    )
    androidx.compose.material3.DatePickerDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            androidx.compose.material3.TextButton(
                enabled = estado.selectedDateMillis != null,
                onClick = {
                    val elegida = aFecha(estado.selectedDateMillis!!)
                    if (paso == 0) {
                        desde = elegida
                        paso = 1
                    } else {
                        // desde is non-null here because only step 0's confirm sets paso to 1,
                        // right after assigning desde.
                        onListo(desde!!, elegida)
                    }
                }
            ) { Text(if (paso == 0) "Siguiente" else "Ver reporte") }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onCancelar) { Text("Cancelar") }
        }
    ) {
        // The substrings take day and month from the fixed yyyy-MM-dd layout to show the start as
        // dd/MM.
        Text(
            if (paso == 0) "Desde qué día"
            else "Hasta qué día (desde el ${desde?.let { "${it.substring(8, 10)}/${it.substring(5, 7)}" }})",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 24.dp, top = 16.dp)
        )
        androidx.compose.material3.DatePicker(state = estado)
    }
}
