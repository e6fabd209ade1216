/*
 * Suspends until the snackbar is dismissed while showing a fixed up-to-date notice.
 */
package com.daltedex.app.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showUpToDateMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Está al día: no tiene cuotas atrasadas ni que venzan hoy.")
}
