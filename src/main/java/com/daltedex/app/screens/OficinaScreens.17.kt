/*
 * Builds the pieces of a dialog that lifts a garantia, plus helpers for deleting a document, all
 * driven by MutableState values the caller owns. The note typed in NotaGarantiaContent goes to
 * LevantarButton, which passes it to GarantiaViewModel.levantar. Both buttons then set levantando
 * to false, which the caller can use to close the dialog.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.daltedex.app.viewmodel.GarantiaViewModel

// Static composable labels shared by the garantia screen's note field and dialog buttons.
private object OficinaScreensSingletons {
    /**
     * Kept as fields so each label lambda is created once and reused across recompositions.
     */
    val notaLabel: @Composable () -> Unit = { Text("Nota (opcional)") }
    val cancelarLabel: @Composable () -> Unit = { Text("Cancelar") }
    val levantarLabel: @Composable () -> Unit = { Text("Levantar") }
}

@Composable
fun NotaGarantiaContent(nota: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Se hace cuando el préstamo ya está pagado o cancelado. Queda con la fecha de hoy.")
        OutlinedTextField(
            value = nota.value,
            onValueChange = { nota.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = OficinaScreensSingletons.notaLabel,
        )
    }
}

@Composable
fun LevantarButton(
    vm: GarantiaViewModel,
    nota: MutableState<String>,
    levantando: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            vm.levantar(
                "",
                nota.value,
            ).also { levantando.value = false }
        },
        content = OficinaScreensSingletons.levantarLabel,
    )
}

@Composable
fun CancelarButton(levantando: MutableState<Boolean>) {
    TextButton(
        onClick = { levantando.value = false },
        content = OficinaScreensSingletons.cancelarLabel,
    )
}

fun clearBorrarId(borrarId: MutableState<Int?>) {
    borrarId.value = null
}

fun borrarDocumento(
    vm: GarantiaViewModel,
    id: Int,
    borrarId: MutableState<Int?>,
) {
    // The id is cleared only after borrarDocumento returns.
    vm.borrarDocumento(id).also { borrarId.value = null }
}
