/*
 * Root composable that renders AppNavigation inside the default MaterialTheme.
 */
package com.elmetra

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.elmetra.navigation.AppNavigation

@Composable
fun App() {
    MaterialTheme {
        AppNavigation()
    }
}
