/*
 * The user's profile from PerfilViewModel: the photo (or the initials) with the camera and gallery
 * to change it, the user's data, the links to the day's settlement, the collection history and the
 * map, the password change and logging out. The photo and the password report through the form
 * state, which a snackbar shows before limpiar resets it.
 */
package com.daltedex.app.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.daltedex.app.R
import com.daltedex.app.components.AvatarIniciales
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaAccion
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.CamaraHelper
import com.daltedex.app.models.PerfilData
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.PerfilViewModel
import com.daltedex.app.viewmodel.UiState

/**
 * The three navigation callbacks are only passed on to the action boxes; the screen itself reads
 * three flows from the view model (the profile load, the form result and the photo-upload flag),
 * and each new value recomposes it.
 */
@Composable
fun PerfilScreen(
    onNavigateToLiquidacion: () -> Unit,
    onNavigateToHistorial: () -> Unit,
    onNavigateToMapa: () -> Unit,
    onLogout: () -> Unit,
) {
    val vm: PerfilViewModel = viewModel()
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val subiendoFoto by vm.subiendoFoto.collectAsState()
    val contexto = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // The three password fields live in the composable with remember, not rememberSaveable, so
    // they start empty again if the activity is recreated; only the callback given to cambiarClave
    // clears them otherwise.
    var actual by remember { mutableStateOf("") }
    var nueva by remember { mutableStateOf("") }
    var repetir by remember { mutableStateOf("") }

    // La foto de la cámara se escribe en un archivo del caché; la de la galería llega como Uri.
    var fotoCamara by remember { mutableStateOf<Uri?>(null) }
    // TakePicture hands back a Boolean that is true when the camera wrote the picture; the Uri is
    // not in the result, so it is read from fotoCamara, which onCamara sets just before launching.
    // On false nothing is uploaded.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { lista ->
        if (lista) vm.subirFoto(fotoCamara)
    }
    // GetContent gives the picked Uri, or null when the user backs out, and the result goes
    // straight to subirFoto.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { vm.subirFoto(it) }

    // Keyed on form, the effect restarts on each new form value. showSnackbar suspends until the
    // snackbar is dismissed, and only then does limpiar reset the form. If form changes while a
    // snackbar is up, the running effect is cancelled and its limpiar does not run.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> {}
        }
    }

    // The header's subtitle is the company name only once the profile has loaded; while loading or
    // after an error it gets null. The zero insets stop the Scaffold from adding system-bar
    // padding of its own.
    Scaffold(
        topBar = { CabeceraMarca("Mi perfil", (state as? UiState.Ok)?.data?.empresaNombre) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the profile card depends on the load. The action boxes, password form and
            // logout below are shown in the loading and error states too. In the Ok branch,
            // onCamara takes the Uri from the pair nuevaFoto returns and stores it in fotoCamara
            // before launching the camera.
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                is UiState.Ok -> DatosPerfil(
                    s.data, subiendoFoto,
                    onCamara = { CamaraHelper.nuevaFoto(contexto).second.let { fotoCamara = it; camara.launch(it) } },
                    onGaleria = { galeria.launch("image/*") },
                )
            }
            // Each action box takes the icon, label, palette colour, modifier, 3D drawable and the
            // click callback, in that order.
            CajitaAccion(Icons.Rounded.Payments, "Mi liquidación", ChartPalette.PAGADO, Modifier.fillMaxWidth(),
                R.drawable.ic3d_dinero, onNavigateToLiquidacion)
            CajitaAccion(Icons.Rounded.History, "Historial de cobros", ChartPalette.ACTIVO, Modifier.fillMaxWidth(),
                R.drawable.ic3d_recibo, onNavigateToHistorial)
            CajitaAccion(Icons.Rounded.Map, "Mapa de clientes", ChartPalette.PARCIAL, Modifier.fillMaxWidth(),
                R.drawable.ic3d_mapa, onNavigateToMapa)
            CajitaSuave(Modifier.fillMaxWidth()) {
                Text("Cambiar contraseña", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                CampoTexto(actual, "Contraseña actual", { actual = it }, tipo = KeyboardType.Password, esClave = true)
                CampoTexto(nueva, "Nueva contraseña", { nueva = it }, tipo = KeyboardType.Password, esClave = true)
                CampoTexto(repetir, "Repite la nueva", { repetir = it }, tipo = KeyboardType.Password, esClave = true)
                Spacer(Modifier.height(8.dp))
                // The button is disabled while the form is Guardando, so a second tap cannot send
                // the change twice. The lambda that empties the three fields is handed to
                // cambiarClave, which decides when to call it.
                BotonVerde(
                    onClick = { vm.cambiarClave(actual, nueva, repetir) { actual = ""; nueva = ""; repetir = "" } },
                    enabled = form !is FormState.Guardando,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (form is FormState.Guardando) "Guardando…" else "Cambiar contraseña") }
            }
            // AuthManager's logout runs before onLogout is called.
            OutlinedButton(
                onClick = { AuthManager(contexto).logout(); onLogout() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The icon has no content description because the text beside it already says what
                // the button does.
                Icon(Icons.AutoMirrored.Rounded.Logout, null)
                Spacer(Modifier.width(8.dp))
                Text("Cerrar sesión")
            }
            // Deja el último botón por encima del botón central de la barra.
            Spacer(Modifier.height(40.dp))
        }
    }
}

/** La foto (o las iniciales) con sus botones, y los datos del usuario. */
@Composable
private fun DatosPerfil(p: PerfilData, subiendoFoto: Boolean, onCamara: () -> Unit, onGaleria: () -> Unit) {
    // The photo and the initials avatar are both 72 dp, so the row keeps its height whichever one
    // shows.
    CajitaSuave(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank foto falls back to the initials from nombre. Otherwise the stored
            // path goes through urlDeArchivo, and the image is cropped to fill a circle.
            if (p.foto.isNullOrBlank()) AvatarIniciales(p.nombre, lado = 72.dp)
            else AsyncImage(
                model = RetrofitClient.urlDeArchivo(p.foto),
                contentDescription = "Foto de perfil",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(72.dp).clip(CircleShape),
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // When nombreCompleto is blank, nombre is shown instead.
                Text(p.nombreCompleto.ifBlank { p.nombre }, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                // The role falls back to the raw rol code when rolNombre is null, for example "@u1
                // · cobrador".
                Text("@${p.usuario} · ${p.rolNombre ?: p.rol}", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Row {
            // Both photo buttons are disabled during an upload, but only the gallery button's
            // label changes to show it.
            TextButton(onClick = onCamara, enabled = !subiendoFoto) { Text("Tomar foto") }
            TextButton(onClick = onGaleria, enabled = !subiendoFoto) {
                Text(if (subiendoFoto) "Subiendo foto…" else "Elegir de la galería")
            }
        }
        // listOfNotNull drops every field that is null, so a missing DNI leaves no empty row; the
        // rows that remain keep the order Sucursal, DNI, Teléfono.
        listOfNotNull(
            p.sucursalNombre?.let { "Sucursal" to it },
            p.dni?.let { "DNI" to it },
            p.telefono?.let { "Teléfono" to it },
        ).forEach { (etiqueta, valor) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // The label's weight takes the spare width, which pushes the value to the right
                // edge.
                Text(etiqueta, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                Text(valor, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
