/*
 * Provides Compose content lambdas meant to be passed into other composables' slots. The status
 * line takes an optional icon, tint and message triple and runs in AnimatedContentScope, so an
 * AnimatedContent can swap it as its state changes. The other three lambdas emit fixed Spanish
 * text.
 */
package com.daltedex.app.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.ui.theme.enCifras

import kotlin.Triple

// Animated status line: an empty spacer when there is no status, otherwise icon, gap and text
val statusLineContent: @Composable AnimatedContentScope.(Triple<ImageVector, Color, String>?) -> Unit = { e ->
    if (e == null) {
        // A 1dp spacer keeps the empty state from collapsing to zero height.
        Spacer(Modifier.height(1.dp))
    } else {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A null description leaves the icon unnamed for accessibility, so the text carries
            // the meaning.
            Icon(e.first, null, Modifier.size(18.dp), tint = e.second)
            Spacer(Modifier.width(8.dp))
            // The text turns crediRojo only when the tint equals crediRojo exactly. Any other
            // tint, such as a green, falls back to onSurface.
            Text(e.third, style = enCifras(MaterialTheme.typography.bodyMedium), color = if (e.second == crediRojo) crediRojo else MaterialTheme.colorScheme.onSurface)
        }
    }
}

val operationNumberLabel: @Composable () -> Unit = {
    Text("N.° de operación")
}

val operationNumberHint: @Composable () -> Unit = {
    Text(
        "El número que sale en el comprobante"
    )
}

/**
 * The RowScope receiver matches the content slot of a Material button.
 */
val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}
