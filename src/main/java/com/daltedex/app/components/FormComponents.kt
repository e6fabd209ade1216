/*
 * Reusable Compose form pieces: a text field, a read-only dropdown over code-to-description pairs,
 * a searchable version of that dropdown, and a section heading. Every field uses the same
 * FormaCampo shape and coloresCampo colors, so they all look alike. The caller owns the selected
 * value. Each dropdown receives a code, shows the matching description, and reports the chosen
 * code through onSeleccion. Only the open flag and the search text are remembered inside the
 * composable. An empty options list is treated as a catalogue that is still loading.
 */
package com.daltedex.app.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.text.Normalizer

/**
 * One shape shared by every field in this file, so changing it restyles all of them together.
 */
val FormaCampo = RoundedCornerShape(16.dp)

/**
 * This must be called during composition because it reads MaterialTheme. The container uses the
 * surface color in both focused and unfocused states, so the field does not change fill when it
 * gains focus. Only the unfocused border uses a fixed color.
 */
@Composable
fun coloresCampo(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surface,
    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
    unfocusedBorderColor = Color(0xFFE2E8F0),
)

/**
 * The field's state is hoisted: it always displays valor and sends each edit to onCambio. If the
 * caller never writes the new text back into valor, typing has no visible effect.
 */
@Composable
fun CampoTexto(
    valor: String,
    etiqueta: String,
    onCambio: (String) -> Unit,
    modifier: Modifier = Modifier,
    tipo: KeyboardType = KeyboardType.Text,
    esClave: Boolean = false,
    ayuda: String? = null
) {
    // When ayuda is null, the supporting-text slot is not created at all. esClave only masks the
    // characters; the keyboard type still comes from tipo.
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        label = { Text(etiqueta) },
        supportingText = ayuda?.let { { Text(it) } },
        visualTransformation = if (esClave) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = tipo),
        singleLine = true,
        shape = FormaCampo,
        colors = coloresCampo(),
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp)
    )
}

/** Desplegable de solo lectura sobre pares (código → descripción). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoSeleccion(
    seleccion: String,
    etiqueta: String,
    opciones: List<Pair<String, String>>,
    onSeleccion: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The open flag is remembered for each call site, so separate dropdowns open and close
    // independently.
    var abierto by remember { mutableStateOf(false) }
    // If the code is not in opciones, the field shows empty text rather than the raw code. For
    // example, seleccion "02" with opciones [("01","A")] shows "". The same happens while the list
    // is still empty.
    val textoVisible = opciones.firstOrNull { it.first == seleccion }?.second ?: ""

    Box(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        // Tapping the anchor toggles the menu.
        ExposedDropdownMenuBox(expanded = abierto, onExpandedChange = { abierto = !abierto }) {
            OutlinedTextField(
                value = textoVisible,
                onValueChange = {},
                readOnly = true,
                label = { Text(etiqueta) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
                shape = FormaCampo,
                colors = coloresCampo(),
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
            )
            ExposedDropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                // With no options, a single loading item is shown, and tapping it only closes the
                // menu. The forEach below then adds nothing.
                if (opciones.isEmpty()) {
                    DropdownMenuItem(text = { Text("Cargando catálogo…") }, onClick = { abierto = false })
                }
                // The code is reported, not the description, and the menu closes right after.
                opciones.forEach { (codigo, descripcion) ->
                    DropdownMenuItem(text = { Text(descripcion) }, onClick = {
                        onSeleccion(codigo); abierto = false
                    })
                }
            }
        }
    }
}

/** Aplana acentos y mayúsculas para buscar "jose" y "José" igual. */
private fun aplanar(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").lowercase().trim()

/**
 * Desplegable con búsqueda: cerrado muestra la descripción elegida; abierto, filtra
 * por lo escrito y pinta como mucho `tope` coincidencias, con un aviso "y N más…"
 * por las que quedan ocultas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoSeleccionBuscable(
    seleccion: String,
    etiqueta: String,
    opciones: List<Pair<String, String>>,
    onSeleccion: (String) -> Unit,
    modifier: Modifier = Modifier,
    pista: String = "Escribe el nombre o el DNI"
) {
    var abierto by remember { mutableStateOf(false) }
    // This holds only the search text. It is kept separate from the selection, which stays with
    // the caller.
    var consulta by remember { mutableStateOf("") }
    val elegido = opciones.firstOrNull { it.first == seleccion }?.second.orEmpty()

    // Filtering reruns only when consulta or opciones change. Both sides are flattened, so "JOSE "
    // matches "José Pérez". A blank query returns the whole list.
    val filtradas = remember(consulta, opciones) {
        val q = aplanar(consulta)
        if (q.isEmpty()) opciones else opciones.filter { aplanar(it.second).contains(q) }
    }
    // Only the first tope matches are drawn. For example, 95 matches gives 40 items plus "y 55
    // más…".
    val tope = 40
    val mostradas = filtradas.take(tope)
    val ocultas = filtradas.size - mostradas.size

    Box(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        ExposedDropdownMenuBox(
            expanded = abierto,
            onExpandedChange = { ahora -> abierto = ahora; consulta = "" }
        ) {
            OutlinedTextField(
                value = if (abierto) consulta else elegido,
                onValueChange = { consulta = it; abierto = true },
                singleLine = true,
                label = { Text(etiqueta) },
                placeholder = if (abierto) ({ Text(pista) }) else null,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
                shape = FormaCampo,
                colors = coloresCampo(),
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
            )
            // Dismissing only closes the menu. The query is cleared on the next expand change or
            // after a selection.
            ExposedDropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                if (opciones.isEmpty()) {
                    DropdownMenuItem(text = { Text("Cargando catálogo…") }, onClick = { abierto = false })
                } else if (mostradas.isEmpty()) {
                    DropdownMenuItem(text = { Text("Nada coincide con \"${consulta.trim()}\"") }, onClick = {})
                }
                mostradas.forEach { (codigo, descripcion) ->
                    DropdownMenuItem(text = { Text(descripcion) }, onClick = {
                        onSeleccion(codigo); consulta = ""; abierto = false
                    })
                }
                // This hint is informational only; its empty onClick leaves the menu open.
                if (ocultas > 0) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                "y $ocultas más… escribe para acotar",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        onClick = {}
                    )
                }
            }
        }
    }
}

/**
 * A heading drawn in the primary color, with extra top padding to separate groups of fields.
 */
@Composable
fun TituloSeccion(texto: String) {
    Column(modifier = Modifier.padding(top = 14.dp, bottom = 2.dp)) {
        androidx.compose.material3.Text(
            texto,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
