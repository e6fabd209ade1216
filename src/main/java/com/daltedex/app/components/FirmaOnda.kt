package com.daltedex.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daltedex.app.ui.theme.FormaOnda
import com.daltedex.app.ui.theme.degradadoMarca

/** Acento decorativo en forma de onda con el degradado de marca. */
@Composable
fun FirmaOnda(
    modifier: Modifier = Modifier,
    ancho: Dp = 54.dp,
    alto: Dp = 9.dp
) = Box(
    modifier = modifier
        .width(ancho)
        .height(alto)
        .clip(FormaOnda(alturaOnda = 3.2f))
        .background(degradadoMarca)
)
