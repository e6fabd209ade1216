/*
 * The app's root composable: the DalteDex theme around the navigation graph and the update notice.
 */
package com.daltedex.app

import androidx.compose.runtime.Composable
import com.daltedex.app.components.AvisoActualizacion
import com.daltedex.app.navigation.NavGraph
import com.daltedex.app.ui.theme.DalteDexTheme

@Composable
fun DaltedexApp() {
    DalteDexTheme {
        NavGraph()
        AvisoActualizacion()
    }
}
