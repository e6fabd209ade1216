/*
 * Pieces of the map screen left out of the joined MapaClientesScreen.kt, which builds the fuller
 * layout of MapaClientesScreen.2.kt with the helpers of MapaClientesScreenKt.kt. Kept as they were,
 * inside a comment, as they are not whole declarations.
 */

/*
// MapaClientesScreen.kt: the first, simpler layout of the Scaffold content.
            else -> Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onBack) { Text("Volver") }
                    Spacer(Modifier.weight(1f))
                    if (onIrAClientes != null) {
                        TextButton(onClick = onIrAClientes) { Text("Ir a clientes") }
                    }
                }

                // On error the message appears above an empty map, and the navigation buttons stay
                // usable.
                if (estado is UiState.Error) {
                    Text(estado.message, modifier = Modifier.padding(16.dp))
                }

                // This counts filtered accounts that have no coordinates. They get no pin or card
                // but are reported here.
                if (sinUbicar > 0) {
                    Text(
                        "$sinUbicar sin ubicación",
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }

                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The factory returns the remembered MapView instead of creating one, so the
                    // effects above act on the view that is on screen.
                    AndroidView(factory = { mapa }, modifier = Modifier.fillMaxSize())
                    // The button is disabled while a lookup is running, which prevents overlapping
                    // permission requests and lookups.
                    Button(
                        onClick = {
                            permisoLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        },
                        enabled = !buscandome,
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    ) {
                        Text(if (buscandome) "Buscando…" else "Mi ubicación")
                    }
                }

                // Pages index into the same visible list as the markers, so page N corresponds to
                // pin N.
                if (visibles.isNotEmpty()) {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxWidth()
                    ) { pagina ->
                        val cliente = visibles[pagina]
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp)
                                .clickable { onAbrirPrestamo(cliente.prestamoId) }
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(cliente.nombre)
                                if (mostrarCobrador) {
                                    // The collector id is shown only when more than one collector
                                    // appears among the visible accounts.
                                    Text("Cobrador ${cliente.cobradorId}")
                                }
                            }
                        }
                    }
                } else if (estado !is UiState.Loading) {
                    Text(
                        "No hay clientes para mostrar",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }

// MapaClientesScreen.2.kt, error overlay (ErrorContenido of MapaClientesScreenKt.kt is used):
                // The error text comes straight from the Error state.
                Text(state.mensaje)
                // Retry re-runs the view model's load, which is the same entry point used for the
                // initial data.
                TextButton(onClick = { vm.cargar() }) { Text("Reintentar") }

// MapaClientesScreen.2.kt, FINE-only permission check of the location button (pedirOCentrar is used):
                    val concedido = ContextCompat.checkSelfPermission(
                        contexto,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (!concedido) {
                        // Without fine-location permission, this tap only starts the permission
                        // request, and no location lookup runs for it.
                        pedirPermisoGps.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    } else {
                    }

// MapaClientesScreen.2.kt, location button icon (IconoCentrar is used):
                // The icon reflects buscandome, which is true only between the tap and the end of
                // the lookup.
                if (buscandome.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.MyLocation, contentDescription = "Mi posición")
                }

// MapaClientesScreen.2.kt, empty-state text (SinUbicarTexto is used):
                    // If filtrados is empty, the filter matched nobody. Otherwise clients exist
                    // but none have coordinates; for example, filtrados of 5 with visibles of 0
                    // and sinUbicar of 5 reads "5 clientes sin GPS todavía.".
                    Text(
                        if (filtrados.isEmpty()) "No hay clientes con este filtro."
                        else "$sinUbicar clientes sin GPS todavía.",
                    )
                    // Both empty cases offer the same way out through the onIrAClientes callback.
                    TextButton(onClick = onIrAClientes) { Text("Ir a clientes") }

// MapaClientesScreen.2.kt, pager card through the missing PanelClienteMapa (FichaPagina is used):
                    val p = visibles[page]
                    // Each pager page indexes visibles directly, so the pager state passed in must
                    // report the same page count as visibles has items.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        // The card only adds padding and a surface colour, and all loan details
                        // come from PanelClienteMapa.
                        Column(modifier = Modifier.padding(12.dp)) {
                            // The open action passes only the loan's idPrestamo to the caller.
                            // conCobrador is passed through unchanged to control the panel's
                            // content.
                            PanelClienteMapa(
                                prestamo = p,
                                conCobrador = conCobrador,
                                onAbrir = { onAbrirPrestamo(p.idPrestamo) },
                            )
                        }
                    }
*/
