/*
 * Bundles an integer dibujo, a Color tono and a text queViene.
 */
package com.daltedex.app.screens

import androidx.compose.ui.graphics.Color

private data class Recibimiento(val dibujo: Int, val tono: Color, val queViene: String)
