/*
 * The office's home: the questions panel (PanelPreguntas) over the dashboard data, the accesses to
 * the office routes the user's permisos allow (with the count of requests awaiting review), the
 * day's and the portfolio's KPI grids and the charts of collections and states. Every tap goes out
 * as a route through onNavegar; logging out clears the session and then calls onCerrarSesion.
 */
package com.daltedex.app.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.RequestQuote
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Store
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.R
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.DialogoConfirmar
import com.daltedex.app.components.RejillaKpi
import com.daltedex.app.components.RejillaKpiDia
import com.daltedex.app.components.charts.Barra
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.components.charts.CurvaCobranzas
import com.daltedex.app.components.charts.CurvaCobrosDia
import com.daltedex.app.components.charts.DonutChart
import com.daltedex.app.components.charts.Porcion
import com.daltedex.app.models.DashboardData
import com.daltedex.app.models.Permisos
import com.daltedex.app.repository.SolicitudesRepository
import com.daltedex.app.ui.theme.crediAzul
import com.daltedex.app.ui.theme.crediSeleccion
import com.daltedex.app.viewmodel.DashboardViewModel
import com.daltedex.app.viewmodel.UiState

/**
 * onRuta serves only the "Mi ruta" access; every other access and chart tap goes out through
 * onNavegar as a route string.
 */
@Composable
fun DashboardScreen(onRuta: () -> Unit, onNavegar: (String) -> Unit, onCerrarSesion: () -> Unit) {
    val vm: DashboardViewModel = viewModel()
    val state by vm.state.collectAsState()
    val contexto = LocalContext.current
    // Starts at 0, and cargarPorRevisar runs once because produceState has no keys. The badge
    // appears only after it answers, and only users allowed PRESTAMOS_EDITAR trigger the request.
    val porRevisar by produceState(0) { cargarPorRevisar(vm.puede(Permisos.PRESTAMOS_EDITAR), contexto) }
    // Whether the logout confirmation is showing.
    var confirmarSalida by remember { mutableStateOf(false) }

    // Role and company are joined with " · " after dropping blank ones; both blank give an empty
    // subtitle.
    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Hola, ${vm.nombre()}",
                subtitulo = listOf(vm.rolNombre(), vm.empresaNombre()).filter { it.isNotBlank() }.joinToString(" · "),
                derecha = {
                    IconButton(onClick = { confirmarSalida = true }) {
                        // White so the icon stands out on the header.
                        Icon(Icons.AutoMirrored.Rounded.Logout, "Cerrar sesión", tint = Color.White)
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            // Accesses and charts appear only in the Ok state, so a loading or failed dashboard
            // shows no accesses either.
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                is UiState.Ok -> {
                    // The panel gets the dashboard data, the company name and the same navigation
                    // callback.
                    PanelPreguntas(datos = s.data, empresa = vm.empresaNombre(), onIr = onNavegar)
                    Spacer(Modifier.height(16.dp))
                    // The list is rebuilt on each recomposition, so a new porRevisar value shows
                    // up in the Solicitudes badge.
                    Accesos(accesos(vm::puede, porRevisar, onRuta, onNavegar))
                    Graficos(s.data, onNavegar)
                }
            }
        }
    }

    // Confirming hides the dialog first, then logs out and navigates.
    if (confirmarSalida) {
        DialogoConfirmar(
            titulo = "¿Cerrar sesión?",
            textoConfirmar = "Salir",
            textoCancelar = "Cancelar",
            color = ChartPalette.VENCIDA,
            onConfirmar = { confirmarSalida = false; vm.logout(); onCerrarSesion() },
            onCancelar = { confirmarSalida = false },
        )
    }
}

/** Los accesos del panel que los permisos del usuario dejan ver. */
private fun accesos(
    puede: (String) -> Boolean, porRevisar: Int, onRuta: () -> Unit, onNavegar: (String) -> Unit,
): List<AccesoPanel> {
    // Entries are added in the fixed order below, which is also their order in the grid.
    val lista = mutableListOf<AccesoPanel>()
    // Adds an entry only when puede(permiso) is true. Its click sends the route, except the
    // literal "ruta", which calls onRuta instead of onNavegar.
    fun acceso(permiso: String, ruta: String, texto: String, icono: ImageVector, icono3d: Int, color: Color, insignia: Int = 0) {
        if (puede(permiso)) lista += AccesoPanel(texto, icono, icono3d, color, insignia) {
            if (ruta == "ruta") onRuta() else onNavegar(ruta)
        }
    }
    acceso(Permisos.RUTA_PROPIA, "ruta", "Mi ruta", Icons.Rounded.Route, R.drawable.ic3d_ruta, ChartPalette.ACTIVO)
    acceso(Permisos.PAGOS_REGISTRAR, "cobros", "Cobros del día", Icons.Rounded.Payments, R.drawable.ic3d_cobrar, ChartPalette.PAGADO)
    // The only entry with a badge. Its permission is a string literal rather than a Permisos
    // constant.
    acceso("solicitudes.crear", "solicitudes", "Solicitudes", Icons.Rounded.RequestQuote, R.drawable.ic3d_pendientes, ChartPalette.PENDIENTE, porRevisar)
    // The route carries the query pestana=0, the same route the Riesgo KPIs open.
    acceso(Permisos.PRESTAMOS_VER, "morosos?pestana=0", "Morosos", Icons.Rounded.Warning, R.drawable.ic3d_vencidas, ChartPalette.VENCIDA)
    // One permission can gate several entries: CLIENTES_VER shows both this one and Mapa.
    acceso(Permisos.CLIENTES_VER, "mis_clientes", "Cartera de clientes", Icons.Rounded.Contacts, R.drawable.ic3d_clientes, ChartPalette.PAGADO)
    acceso(Permisos.CLIENTES_VER, "mapa", "Mapa", Icons.Rounded.Map, R.drawable.ic3d_mapa, ChartPalette.PARCIAL)
    acceso(Permisos.PRESTAMOS_VER, "simulador", "Simulador", Icons.Rounded.Calculate, R.drawable.ic3d_capital, ChartPalette.ACTIVO)
    acceso(Permisos.REPORTES_VER, "reportes", "Reportes", Icons.Rounded.Assessment, R.drawable.ic3d_grafico, ChartPalette.ACTIVO)
    acceso(Permisos.REPORTES_VER, "reporte_prestamos", "Reporte de préstamos", Icons.Rounded.Assessment, R.drawable.ic3d_cartera, ChartPalette.PARCIAL)
    acceso(Permisos.INCIDENCIAS_RESOLVER, "avisos_oficina", "Avisos de ruta", Icons.Rounded.Campaign, R.drawable.ic3d_recibo, ChartPalette.PENDIENTE)
    // USUARIOS_GESTIONAR gates the five entries from here to Configuración.
    acceso(Permisos.USUARIOS_GESTIONAR, "usuarios", "Usuarios", Icons.Rounded.Group, R.drawable.ic3d_usuarios, ChartPalette.ACTIVO)
    acceso(Permisos.USUARIOS_GESTIONAR, "sucursales", "Sucursales", Icons.Rounded.Store, R.drawable.ic3d_oficina, ChartPalette.PARCIAL)
    acceso(Permisos.USUARIOS_GESTIONAR, "planilla", "Planilla", Icons.Rounded.Work, R.drawable.ic3d_dinero, ChartPalette.PAGADO)
    acceso(Permisos.USUARIOS_GESTIONAR, "auditoria", "Auditoría", Icons.Rounded.History, R.drawable.ic3d_candado, ChartPalette.CANCELADO)
    acceso(Permisos.USUARIOS_GESTIONAR, "configuracion", "Configuración", Icons.Rounded.Settings, R.drawable.ic3d_acciones, ChartPalette.CANCELADO)
    return lista
}

/** Rejilla de accesos sobre un fondo con forma de burbuja. */
@Composable
private fun Accesos(lista: List<AccesoPanel>) {
    // Without any permitted access, not even the bubble background is drawn.
    if (lista.isEmpty()) return
    // The clip comes before the background so the fill follows the wavy outline. The 40dp vertical
    // padding keeps the content clear of the waves.
    Column(
        Modifier.fillMaxWidth().clip(FormaBurbuja()).background(crediSeleccion)
            .padding(horizontal = 12.dp, vertical = 40.dp),
    ) {
        Text("Accesos", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
        // Rows of up to three: 7 accesses give rows of 3, 3 and 1.
        lista.chunked(3).forEach { fila ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                fila.forEach { a ->
                    CajitaSuave(Modifier.weight(1f), relleno = 10, onClick = a.onClick) {
                        // The Box aligns to the top end so the badge sits in the corner, while the
                        // image centres itself explicitly.
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                            Image(painterResource(a.icono3d), null, Modifier.size(36.dp).align(Alignment.Center))
                            // The badge is drawn only for a positive count, as a red pill with the
                            // number.
                            if (a.insignia > 0) Text(
                                a.insignia.toString(), color = Color.White, fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.clip(CircleShape).background(ChartPalette.VENCIDA).padding(horizontal = 6.dp),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            Icon(a.icono, null, Modifier.size(14.dp), tint = a.color)
                            Text(a.texto, color = a.color, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium, maxLines = 2)
                        }
                    }
                }
                // Short rows are padded with empty weighted spacers so their tiles keep a third of
                // the width; one tile gets two spacers.
                repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Las KPI del día y de la cartera, y las gráficas de cobros y estados. */
@Composable
private fun Graficos(d: DashboardData, onNavegar: (String) -> Unit) {
    // Each KPI block appears only when its list is non-empty. The day's collection curve is tied
    // to the day's KPIs.
    if (d.kpiDia.isNotEmpty()) {
        Titulo("Hoy")
        RejillaKpiDia(d.kpiDia)
        CurvaCobrosDia(d.serieCobros)
    }
    if (d.kpiCartera.isNotEmpty()) {
        Titulo("Cartera")
        RejillaKpi(d.kpiCartera)
    }
    if (d.kpiRiesgo.isNotEmpty()) {
        Titulo("Riesgo")
        // The outer lambda returns the click action, so every Riesgo tile opens morosos?pestana=0.
        RejillaKpi(d.kpiRiesgo, onClick = { { onNavegar("morosos?pestana=0") } })
    }
    Spacer(Modifier.height(16.dp))
    // The monthly collections become bars of label and amount, and this curve is drawn even when
    // the list is empty.
    CurvaCobranzas("Cobranzas por mes", d.cobrosMeses.map { Barra(it.label, it.monto) })
    Spacer(Modifier.height(16.dp))
    CajitaSuave(Modifier.fillMaxWidth()) {
        // Loans split into three slices: active, paid and cancelled.
        DonutChart("Préstamos", listOf(
            Porcion("Activos", d.prestamosEstado.activo, ChartPalette.ACTIVO),
            Porcion("Pagados", d.prestamosEstado.pagado, ChartPalette.PAGADO),
            Porcion("Cancelados", d.prestamosEstado.cancelado, ChartPalette.CANCELADO),
        ))
    }
    Spacer(Modifier.height(16.dp))
    CajitaSuave(Modifier.fillMaxWidth()) {
        // Instalments split into three slices: pending, partial and paid.
        DonutChart("Cuotas", listOf(
            Porcion("Pendientes", d.cuotasEstado.pendiente, ChartPalette.PENDIENTE),
            Porcion("Parciales", d.cuotasEstado.parcial, ChartPalette.PARCIAL),
            Porcion("Pagadas", d.cuotasEstado.pagada, ChartPalette.PAGADA),
        ))
    }
}

/**
 * Section heading with top space that separates the KPI blocks.
 */
@Composable
private fun Titulo(texto: String) {
    Text(texto, color = crediAzul, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 4.dp))
}

// Acceso del panel: etiqueta, iconos, color, insignia opcional y acción.
private data class AccesoPanel(
    val texto: String,
    val icono: ImageVector,
    val icono3d: Int,
    val color: Color,
    val insignia: Int = 0,
    val onClick: () -> Unit
)

/**
 * Sets the produceState value once. Without permission it is 0 and no request is made. Otherwise
 * it reads data.pendientes from the "pendiente" list.
 */
private suspend fun ProduceStateScope<Int>.cargarPorRevisar(puedeAprobar: Boolean, ctx: Context) {
    value = if (puedeAprobar) {
        try {
            // A null body or missing fields also give zero.
            SolicitudesRepository(ctx).lista("pendiente").body()?.data?.pendientes ?: 0
        } catch (e: Exception) {
            // Any exception gives 0, and Accesos hides badges of 0.
            0
        }
    } else {
        0
    }
}

/** Contorno con los bordes superior e inferior ondulados; [onda] fija la
 *  amplitud de la curva en dp. */
private class FormaBurbuja(private val onda: Float = 22f) : Shape {
    /**
     * The path is built in pixels from the given size, with every offset a multiple of p.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Converts the dp amplitude to pixels. With the default 22 and density 2, p is 44 px, so
        // the left edge starts 83.6 px down.
        val p = onda * density.density
        val path = Path().apply {
            // The top-left corner of the shape starts 1.9p down the left edge.
            moveTo(0f, 1.9f * p)
            // The top wave ends 0.5p down the right edge. With width 400 px and p 44, the control
            // points are (120, 0) and (248, 110) and the end is (400, 22).
            cubicTo(0.3f * size.width, 0f, 0.62f * size.width, 2.5f * p, size.width, 0.5f * p)
            // The right side runs straight down to 1.3p above the bottom.
            lineTo(size.width, size.height - 1.3f * p)
            // The bottom curve runs right to left and ends 0.7p above the bottom-left corner.
            // close() then draws the straight left side back to the start.
            cubicTo(0.7f * size.width, size.height, 0.34f * size.width, size.height - 2.5f * p, 0f, size.height - 0.7f * p)
            close()
        }
        // Generic is used because the path is neither a rectangle nor a rounded rectangle.
        return Outline.Generic(path)
    }
}
