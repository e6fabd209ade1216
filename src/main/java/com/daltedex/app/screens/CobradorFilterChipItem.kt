/*
 * Renders the collector filter at a given lazy list index as a rounded chip, selected when the UI
 * state's cobrador equals that filter's id.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.daltedex.app.models.CobradorFiltro
import com.daltedex.app.viewmodel.CajaReportesViewModel

/** Lazy list item that shows one collector filter as a selectable chip. */
internal class CobradorFilterChipItem(
    val items: List<CobradorFiltro>,
    val vm: CajaReportesViewModel,
    val filterState: State<CajaReportesViewModel.Filtros>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val filtro = items[index]
        // Reading filterState.value here makes the chip recompose when the selected cobrador
        // changes.
        val selected = filterState.value.cobrador == filtro.id
        // Remembered per vm and filtro, so recompositions reuse one click lambda.
        val onClick =
            remember(vm, filtro) { { vm.cobrador(filtro.id) } }

        FilterChip(
            selected = selected,
            onClick = onClick,
            label = {
                Text(filtro.nombre)
            },
            shape = RoundedCornerShape(50),
        )
    }
}
