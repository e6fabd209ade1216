/*
 * Builds the pieces of a client map screen on an osmdroid MapView that the AndroidView factory
 * always hands back as the same instance. Filter and collector choices, and the retry after an
 * error, go straight to MapaClientesViewModel, which owns the data. The "center on me" button
 * either centers the map or launches the location permission request, and its icon reads the
 * shared buscandome state to show progress. Clients are drawn with a color by overdue status, a
 * pager shows one card per visible client, and encuadrar fits the camera to every located client.
 */
package com.daltedex.app.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.MapaOsm
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.viewmodel.FiltroMapa
import com.daltedex.app.viewmodel.MapaClientesViewModel
import com.daltedex.app.viewmodel.UiState
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Factory del AndroidView: devuelve siempre la misma instancia del mapa. */
private fun mapaFactory(mapa: MapView, ctx: Context): MapView = mapa

/**
 * Forwards the chosen filter to the view model, which recomputes what the map shows.
 */
private fun elegirFiltro(vm: MapaClientesViewModel, opcion: FiltroMapa) {
    vm.cambiarFiltro(opcion)
}

@Composable
private fun EtiquetaFiltro(opcion: FiltroMapa) {
    Text(opcion.etiqueta)
}

/**
 * Forwards the chosen collector id to the view model.
 */
private fun elegirCobrador(vm: MapaClientesViewModel, cobrador: Int) {
    vm.cambiarCobrador(cobrador)
}

/**
 * Shows the error message in the theme's error color, and the retry button calls cargar() again on
 * the same view model.
 */
@Composable
private fun ColumnScope.ErrorContenido(s: UiState.Error, vm: MapaClientesViewModel) {
    Text(s.message, color = MaterialTheme.colorScheme.error)
    Spacer(Modifier.height(8.dp))
    TextButton(onClick = { vm.cargar() }) { Text("Reintentar") }
}

/**
 * Decide qué hace un toque del botón "centrarme":
 *  · con permiso → centra el mapa;
 *  · sin permiso → abre el diálogo del sistema.
 */
private fun pedirOCentrar(
    contexto: Context,
    pedirPermisoGps: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    alcance: CoroutineScope,
    snackbar: SnackbarHostState,
    mapa: MapView,
    buscandome: MutableState<Boolean>,
    miPosicion: MutableState<GeoPoint?>
) {
    // With permission, centering goes ahead at once. Without it, only the request is launched, and
    // any follow-up depends on the launcher's result callback supplied by the caller.
    if (UbicacionHelper.tienePermiso(contexto)) {
        centrarEnMi(alcance, contexto, snackbar, mapa, buscandome, miPosicion)
    } else {
        // Both fine and coarse location are requested in one dialog, and the result arrives as a
        // map from permission name to granted flag.
        pedirPermisoGps.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}

@Composable
private fun IconoCentrar(buscandome: MutableState<Boolean>) {
    // While buscandome is true, a spinner of the same 20 dp size replaces the icon, so the button
    // keeps its size.
    if (buscandome.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = ChartPalette.ACTIVO
        )
    } else {
        Icon(Icons.Rounded.MyLocation, "Centrar en mi ubicación", Modifier.size(20.dp))
    }
}

/**
 * Dos lecturas distintas según la causa del vacío: un filtro sin resultados no es lo
 * mismo que clientes sin ubicación (que sí tienen solución, en su ficha). En el
 * segundo caso el texto lleva a la herramienta concreta.
 *
 * La ubicación hay que marcarla desde la ficha del cliente porque se guarda
 * estando parado en su puerta.
 */
@Composable
private fun ColumnScope.SinUbicarTexto(
    filtrados: List<ClienteCartera>,
    sinUbicar: Int,
    onIrAClientes: (() -> Unit)?
) {
    // An empty filtered list means the filter matched nobody. Otherwise clients exist but none is
    // located, for example 4 filtered clients with sinUbicar 4 give "Ninguno de estos 4
    // clientes…".
    val texto = if (filtrados.isEmpty()) {
        "No hay clientes en este filtro."
    } else {
        "Ninguno de estos $sinUbicar clientes tiene la casa marcada."
    }
    Text(texto, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    // The hint and the shortcut appear only when some clients lack a location and the caller
    // passed a navigation callback. A null callback hides both.
    if (sinUbicar > 0 && onIrAClientes != null) {
        Spacer(Modifier.height(6.dp))
        Text(
            "La ubicación se guarda desde la ficha del cliente, estando parado en su puerta.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        TextButton(onClick = onIrAClientes) { Text("Ir a Clientes") }
    }
}

/** Una hoja del pager: la ficha del cliente en esa página, que abre su préstamo. */
@Composable
private fun PagerScope.FichaPagina(
    visibles: List<ClienteCartera>,
    conCobrador: Boolean,
    onAbrirPrestamo: (Long) -> Unit,
    pagina: Int
) {
    // pagina must be a valid index into visibles.
    val cliente = visibles[pagina]
    // The open action reads visibles[pagina] again when tapped and passes that client's
    // prestamoId.
    FichaMapa(
        cliente = cliente,
        conCobrador = conCobrador,
        onAbrir = { onAbrirPrestamo(visibles[pagina].prestamoId) }
    )
}

/** El color del cliente: vencido o al día. */
private fun colorDe(cliente: ClienteCartera): Color =
    if (cliente.tieneVencido) ChartPalette.VENCIDA else ChartPalette.PAGADO

/** La marca del punto propio, centrada sobre la posición y sin ventana de información. */
private fun marcaPropia(ctx: Context, mapa: MapView, punto: GeoPoint) =
    Marker(mapa).apply {
        id = "yo"
        position = punto
        // Anchoring at 0.5, 0.5 puts the icon's center on the position.
        setAnchor(0.5f, 0.5f)
        icon = MapaOsm.puntoPropio(ctx, ChartPalette.ACTIVO)
        // With no info window, tapping the marker opens no bubble.
        infoWindow = null
    }

/**
 * Encuadra el mapa sobre los clientes ubicados: con un solo punto lo centra con zoom
 * fijo; con varios ajusta el mapa a la caja que los contiene.
 */
private fun encuadrar(mapa: MapView, clientes: List<ClienteCartera>) {
    // distinct drops repeated coordinates, so two clients at the same house count as one point and
    // take the single-point branch.
    val puntos = clientes
        .mapNotNull { it.punto }
        .distinct()
        .map { (lat, lng) -> GeoPoint(lat, lng) }
    // With no located client, the camera is left untouched.
    if (puntos.isEmpty()) return
    // The camera change is posted to the view's UI thread queue instead of running immediately.
    mapa.post {
        if (puntos.size == 1) {
            // A single point gets a fixed zoom of 17.5, because a bounding box around one point
            // has no size.
            mapa.controller.setZoom(17.5)
            mapa.controller.setCenter(puntos.first())
        } else {
            // Any exception from zooming to the box is discarded, leaving the map where it was.
            runCatching {
                // The box is scaled by 1.35 so that edge markers sit inside the view. The zoom is
                // not animated and keeps a 160 pixel border.
                mapa.zoomToBoundingBox(
                    BoundingBox.fromGeoPointsSafe(puntos).increaseByScale(1.35f),
                    false,
                    160
                )
            }
        }
    }
}
