/*
 * Starts the app's activity by drawing edge to edge under a transparent, dark-style status bar,
 * then calling CobrosSinConexion.iniciar and showing the DaltedexApp composable.
 */
package com.daltedex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.daltedex.app.core.CobrosSinConexion

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Barra de estado transparente con estilo oscuro (iconos claros).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
        )
        super.onCreate(savedInstanceState)
        // iniciar receives this activity and runs before setContent, so it has already been called
        // when DaltedexApp first composes.
        CobrosSinConexion.iniciar(this)
        setContent {
            DaltedexApp()
        }
    }
}
