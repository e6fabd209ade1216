/*
 * Compose pieces for a guarantee screen: a read-only summary of a mortgaged property, a button
 * that raises a flag, and a row for choosing a document type and opening a file picker. None of
 * them keeps its own state. The caller supplies the MutableState holders, the FormState and the
 * picker launcher, and reacts to their changes.
 */
package com.daltedex.app.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.DocumentoGarantia
import com.daltedex.app.models.GarantiaData
import com.daltedex.app.models.HipotecaInfo
import com.daltedex.app.viewmodel.FormState

// Clave estable de cada documento en la lista de documentos.
private fun documentoId(d: DocumentoGarantia) = d.id

@Composable
fun HipotecaInfoContent(h: HipotecaInfo) {
    Text(h.tipoInmueble ?: "Inmueble", fontWeight = FontWeight.Bold)
    // Optional fields that are null produce no Text at all, so the summary shrinks instead of
    // showing empty lines.
    h.direccion?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    h.partida?.let { Text("Partida $it", style = MaterialTheme.typography.bodySmall) }
    h.propietario?.let { Text("Propietario: $it", style = MaterialTheme.typography.bodySmall) }
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    val tasacion = dineroExacto(h.valorTasacion)
    // The coverage is printed with no decimals. For example, 70.4 becomes " · se presta el 70%". A
    // null coverage gives an empty suffix, leaving just "Tasación" and the amount.
    val cobertura = h.cobertura?.let { " · se presta el ${"%.0f".format(it)}%" } ?: ""
    Text("Tasación $tasacion$cobertura")
    // The PAGADO colour is used only when estadoLegal is exactly "levantada". Any other value,
    // including null, gets ACTIVO.
    Text(
        "Estado: ${h.estadoNombre}",
        fontWeight = FontWeight.Bold,
        color = if (h.estadoLegal == "levantada") ChartPalette.PAGADO else ChartPalette.ACTIVO,
    )
}

// =========================================================================
//  BOTÓN LEVANTAR — "Marcar para levantar".
// =========================================================================
@Composable
fun LevantarButton(levantando: MutableState<Boolean>) {
    // The button only ever sets the flag to true. Resetting it is up to whoever owns the state.
    Button(
        onClick = { levantando.value = true },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("🔓 Marcar para levantar") }
}

// =========================================================================
//  DOCUMENTOS — elegir el tipo y subir un documento de la garantía.
// =========================================================================
@Composable
private fun SubirDocumentoRow(g: GarantiaData, elegir: ManagedActivityResultLauncher<String, Uri?>, tipoDoc: MutableState<String>, form: FormState) {
    Text("Subir documento", fontWeight = FontWeight.Bold)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Map entries are turned into a list for items(), keeping the map's iteration order. The
        // key goes into tipoDoc and the name is shown. If tipoDoc holds a key not in the map, no
        // chip appears selected.
        items(g.tiposDocumento.entries.toList()) { (clave, nombre) ->
            FilterChip(selected = tipoDoc.value == clave, onClick = { tipoDoc.value = clave }, label = { Text(nombre) })
        }
    }
    OutlinedButton(onClick = { elegir.launch("*/*") }, modifier = Modifier.fillMaxWidth(), enabled = form !is FormState.Guardando) {
        Text(if (form is FormState.Guardando) "Subiendo..." else "Elegir foto o PDF")
    }
}
