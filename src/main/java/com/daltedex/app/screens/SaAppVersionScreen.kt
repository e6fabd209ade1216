/*
 * The app's versions as the platform publishes them: the current one (its notes and whether the
 * update is mandatory can be edited), the publishing of a new one with its APK (or, without one,
 * the APK copied by hand to the server) with the upload's progress, and the history.
 */
package com.daltedex.app.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.SaVersionApp
import com.daltedex.app.ui.theme.CrediAzul
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SaApkElegido
import com.daltedex.app.viewmodel.SaAppVersionViewModel
import java.util.Locale

/**
 * Divides by 1_048_576 (2^20) and keeps one decimal; Locale.US forces a dot as the separator. For
 * example, 1_572_864 bytes gives "1.5 MB".
 */
private fun megas(bytes: Long) = String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)

/** Versiones de la app: publicar, editar la actual e historial. */
@Composable
fun SaAppVersionScreen(onBack: () -> Unit) {
    val vm: SaAppVersionViewModel = viewModel()
    val datos by vm.datos.collectAsState()
    val form by vm.form.collectAsState()
    val progreso by vm.progreso.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // apk, notas and obligatoria hold the publish form; editando is the version whose edit dialog
    // is open, or null.
    var apk by remember { mutableStateOf<SaApkElegido?>(null) }
    var notas by remember { mutableStateOf("") }
    var obligatoria by remember { mutableStateOf(false) }
    var editando by remember { mutableStateOf<SaVersionApp?>(null) }
    // The system picker returns null when the user backs out, and then the previous choice is
    // kept. A picked Uri is turned into name and size by vm.describir.
    val elegir = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { apk = vm.describir(it) } }
    // The last lambda empties the publish form and closes the edit dialog; AvisoResultado decides
    // when it runs.
    AvisoResultado(form, snackbar, vm::limpiar) { apk = null; notas = ""; obligatoria = false; editando = null }
    // One flag drives both the publish button and the edit dialog, so both are busy during any
    // save.
    val guardando = form is FormState.Guardando

    PantallaSa("Versiones de la app", snackbar, onBack) {
        segunEstado(datos, vm::cargar) { d ->
            item { TituloSeccion("Versión actual") }
            item {
                // Only the current version gets an edit action; history cards below are read-only.
                d.actual?.let { v -> TarjetaVersion(v) { editando = v } } ?: Vacio("Aún no hay versiones publicadas.")
            }
            item { TituloSeccion("Publicar una versión") }
            item {
                CajitaSuave {
                    OutlinedButton(onClick = { elegir.launch("application/vnd.android.package-archive") }) { Text("Elegir APK") }
                    // Precedence: the chosen APK with its size, then the server copy's error or
                    // versionName, then the prompt to choose one.
                    Text(
                        apk?.let { "${it.nombre} · ${megas(it.tamano)}" }
                            ?: d.manual?.let { m -> m.error ?: "Sin APK: se publica el copiado en el servidor (${m.versionName})" }
                            ?: "Elige el APK que se publicará.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The upload limit is shown only when positive.
                    if (d.limiteSubida > 0) Text("Límite de subida: ${megas(d.limiteSubida)}", style = MaterialTheme.typography.labelSmall)
                    CampoNotas(notas) { notas = it }
                    Obligatoria(obligatoria) { obligatoria = it }
                    // progreso is a percentage from 0 to 100, and null hides the bar. For example,
                    // 45 becomes a fill of 0.45.
                    progreso?.let {
                        LinearProgressIndicator(progress = { it / 100f }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                        Text("Subiendo… $it %", style = MaterialTheme.typography.labelSmall)
                    }
                    // apk may be null; the text above then describes publishing the copy already
                    // on the server.
                    BotonVerde(onClick = { vm.publicar(apk, notas, obligatoria) }, enabled = !guardando, modifier = Modifier.fillMaxWidth()) {
                        Text(if (guardando) "Publicando..." else "Publicar")
                    }
                }
            }
            if (d.historial.isNotEmpty()) item { TituloSeccion("Historial") }
            // History rows are keyed by versionCode.
            items(d.historial, key = { it.versionCode }) { TarjetaVersion(it) }
        }
    }

    // The notes list is joined one per line for editing. Both fields are remembered against
    // versionCode, so opening a different version starts from its own values.
    editando?.let { v ->
        var texto by remember(v.versionCode) { mutableStateOf(v.notas.joinToString("\n")) }
        var forzar by remember(v.versionCode) { mutableStateOf(v.obligatoria) }
        DialogoSa("Editar ${v.versionName}", "Guardar", guardando, { editando = null }, { vm.editar(texto, forzar) }) {
            CampoNotas(texto) { texto = it }
            Obligatoria(forzar) { forzar = it }
        }
    }
}

@Composable
private fun TarjetaVersion(v: SaVersionApp, onEditar: (() -> Unit)? = null) {
    CajitaSuave {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${v.versionName} (${v.versionCode})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Red badge for a mandatory update, blue for an optional one.
            EtiquetaEstado(if (v.obligatoria) "Obligatoria" else "Opcional", if (v.obligatoria) ROJO else CrediAzul)
        }
        // Joins what is present: the published text, or else the formatted fecha when it is not
        // empty; then who published; then the size, only if above zero.
        Text(
            listOfNotNull(v.publicada ?: fechaPeru(v.fecha).ifEmpty { null }, v.por, v.tamano.takeIf { it > 0 }?.let { megas(it) }).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each note is shown as its own bullet line.
        v.notas.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        if (onEditar != null) TextButton(onClick = onEditar) { Text("Editar notas u obligatoriedad") }
    }
}

@Composable
private fun CampoNotas(valor: String, onCambio: (String) -> Unit) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        label = { Text("Novedades (una por línea)") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    )
}

@Composable
private fun Obligatoria(marcada: Boolean, onCambio: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Actualización obligatoria", modifier = Modifier.weight(1f))
        Switch(marcada, onCambio)
    }
}
