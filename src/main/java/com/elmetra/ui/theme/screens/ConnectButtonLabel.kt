/*
 * Supplies the sign-in button's content as a composable lambda object whose text switches while a
 * request is in progress.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ConnectButtonLabel(private val isLoading: MutableState<Boolean>) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading isLoading.value here makes this label recompose whenever the shared flag
        // changes.
        Text(if (isLoading.value) "Connexion..." else "Connexion")
    }
}
