/*
 * The platform's brand: its name, motto and two logos (normal and light), and the issuer data and
 * texts printed on the subscription receipts. The form starts from the server's values and starts
 * over with them after each save, when the view model reloads the brand.
 */
package com.daltedex.app.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.models.SaMarca
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SaMarcaViewModel

/**
 * Server keys paired with labels; this order must match valores(m), since FormMarca zips the two
 * lists by position (eleven entries each).
 */
private val CAMPOS_MARCA = listOf(
    "marca_nombre" to "Nombre de la marca", "marca_lema" to "Lema",
    "emisor_nombre" to "Razón social del emisor", "emisor_doc_tipo" to "Tipo de documento", "emisor_doc" to "Número de documento",
    "emisor_direccion" to "Dirección", "emisor_telefono" to "Teléfono", "emisor_email" to "Correo",
    "boleta_titulo" to "Título del comprobante", "boleta_serie" to "Serie", "boleta_leyenda" to "Leyenda al pie",
)

/**
 * The brand's current values in the same order as CAMPOS_MARCA.
 */
private fun valores(m: SaMarca) = listOf(
    m.nombre, m.lema, m.emisorNombre, m.emisorDocTipo, m.emisorDoc, m.emisorDireccion, m.emisorTelefono, m.emisorEmail,
    m.boletaTitulo, m.boletaSerie, m.boletaLeyenda,
)

/** Marca de la plataforma y datos de sus comprobantes. */
@Composable
fun SaMarcaScreen(onBack: () -> Unit) {
    val vm: SaMarcaViewModel = viewModel()
    val datos by vm.datos.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // No closing lambda is needed because the form lives on the screen and not in a dialog.
    AvisoResultado(form, snackbar, vm::limpiar)

    PantallaSa("Marca", snackbar, onBack, subtitulo = "Nombre, logos y comprobantes") {
        // The form gets the loaded brand, a saving flag and vm::guardar as its save action.
        segunEstado(datos, vm::cargar) { m -> item { FormMarca(m, form is FormState.Guardando, vm::guardar) } }
    }
}

@Composable
private fun FormMarca(m: SaMarca, guardando: Boolean, onGuardar: (Map<String, String>, Uri?, Uri?) -> Unit) {
    // Keys are zipped with the brand's values by position; keyed on m, so a reloaded brand
    // rebuilds the map and discards unsaved edits.
    val textos = remember(m) { mutableStateMapOf(*CAMPOS_MARCA.map { it.first }.zip(valores(m)).toTypedArray()) }
    // Keyed on m like the texts, so a reloaded brand resets the switch and clears both picked
    // logos.
    var mostrarNombre by remember(m) { mutableStateOf(m.mostrarNombre) }
    var logo by remember(m) { mutableStateOf<Uri?>(null) }
    var logoClaro by remember(m) { mutableStateOf<Uri?>(null) }
    // GetContent gives null when the picker is cancelled; that is ignored, so an earlier pick
    // stays.
    val elegirLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { logo = it } }
    val elegirClaro = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { logoClaro = it } }
    Column {
        CajitaSuave {
            TituloSeccion("Logos")
            Row {
                // A newly picked Uri takes precedence over the path saved on the server.
                Logo("Logo", logo ?: m.logo, Modifier.weight(1f)) { elegirLogo.launch("image/*") }
                Logo("Logo claro", logoClaro ?: m.logoClaro, Modifier.weight(1f)) { elegirClaro.launch("image/*") }
            }
        }
        CajitaSuave(modifier = Modifier.padding(top = 10.dp)) {
            // Each field reads and writes its own entry in textos by server key.
            CAMPOS_MARCA.forEach { (clave, etiqueta) -> CampoTexto(textos[clave].orEmpty(), etiqueta, { textos[clave] = it }) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mostrar el nombre junto al logo", modifier = Modifier.weight(1f))
                Switch(mostrarNombre, { mostrarNombre = it })
            }
        }
        // The texts are sent with marca_mostrar_nombre as "1" or "0"; a logo that was not picked
        // is sent as null.
        BotonVerde(
            onClick = { onGuardar(textos.toMap() + ("marca_mostrar_nombre" to if (mostrarNombre) "1" else "0"), logo, logoClaro) },
            enabled = !guardando,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        ) { Text(if (guardando) "Guardando..." else "Guardar marca") }
    }
}

/** Un logo: el elegido (Uri) o el guardado en el servidor (su ruta), con el botón para cambiarlo. */
@Composable
private fun Logo(titulo: String, imagen: Any, modifier: Modifier, onElegir: () -> Unit) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // A Uri is always shown; a saved path only when it is not blank, so an empty path shows
        // the "Sin …" text.
        if (imagen is Uri || imagen.toString().isNotBlank()) {
            AsyncImage(
                model = if (imagen is String) RetrofitClient.urlDeArchivo(imagen) else imagen,
                contentDescription = titulo,
                modifier = Modifier.size(72.dp),
            )
        } else {
            // The title is lowercased into the sentence, e.g. "Logo claro" gives "Sin logo claro".
            Text("Sin ${titulo.lowercase()}", style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onElegir) { Text("Cambiar ${titulo.lowercase()}") }
    }
}
