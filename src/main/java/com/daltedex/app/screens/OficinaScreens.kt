/*
 * Private Compose helpers for form screens: one shows an Ok or Error FormState in a snackbar and
 * then resets it, one shows a yes/no dialog, and one parses typed decimals.
 */
package com.daltedex.app.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontWeight
import com.daltedex.app.viewmodel.FormState

// Shows the form's result message in the snackbar, then clears the form state.
@Composable
private fun AvisoForm(form: FormState, snackbar: SnackbarHostState, limpiar: () -> Unit) {
    // Keyed on form, so a new state restarts the effect and cancels the old one; showSnackbar
    // suspends until the message is dismissed or times out, so limpiar runs only after that.
    LaunchedEffect(form) {
        when (form) {
            is FormState.Ok -> { snackbar.showSnackbar(form.mensaje); limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(form.mensaje); limpiar() }
            else -> {}
        }
    }
}

/**
 * Back, outside tap and Cancelar all call onNo; peligro paints the confirm label in the theme's
 * error color.
 */
@Composable
private fun Confirmar(
    titulo: String, texto: String, boton: String, peligro: Boolean,
    onNo: () -> Unit, onSi: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onNo,
        title = { Text(titulo) },
        text = { Text(texto) },
        confirmButton = {
            TextButton(
                onClick = onSi,
                colors = if (peligro) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.textButtonColors()
            ) { Text(boton, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onNo) { Text("Cancelar") } }
    )
}

/** Acepta coma o punto como separador decimal; null si no es un número válido. */
private fun numero(texto: String): Double? =
    texto.replace(",", ".").trim().toDoubleOrNull()
