/*
 * Supplies the account-creation button's content as a composable lambda object whose wording
 * follows a shared loading flag.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CreateAccountButtonLabel(private val isLoading: MutableState<Boolean>) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // The flag is read on each composition, so the text flips to the progress wording as soon
        // as it turns true.
        Text(if (isLoading.value) "Création..." else "Créer mon compte")
    }
}
