/*
 * Suspends until the snackbar is dismissed while showing a fixed WhatsApp-failure notice.
 */
package com.daltedex.app.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showWhatsAppErrorMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("No se pudo abrir WhatsApp en este celular.")
}
