/*
 * Fetches a legal document by code through LegalRepository and shows one of three states: loading,
 * not found, or the document's title, version and scrollable content.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmetra.model.LegalDocument
import com.elmetra.remote.LegalRepository

/**
 * Shows one legal document (CGU, privacy policy...) identified by its code. A missing document
 * and a failed load look the same: getDocument returns null for both.
 */
@Composable
fun LegalScreen(
    code: String,
    onBack: () -> Unit
) {
    // Keyed on code, so a new code starts again in the loading state instead of showing the
    // previous document.
    var isLoading by remember(code) { mutableStateOf(true) }
    var document by remember(code) { mutableStateOf<LegalDocument?>(null) }

    // The effect restarts when code changes and cancels the earlier fetch, so a late answer for an
    // old code cannot overwrite the new one.
    LaunchedEffect(code) {
        // Sets loading to true at the start of every run of the effect.
        isLoading = true
        document = LegalRepository.getDocument(code)
        isLoading = false
    }

    Scaffold(
        topBar = { ElmetraTopBar(title = "Informations légales", showBack = true, onBack = onBack) }
    ) { padding ->
        val doc = document
        // The state is copied into a local val so the compiler can smart-cast it to non-null in
        // the else branch; a delegated var cannot be smart-cast.
        when {
            // Loading is checked first, so the null document during a fetch shows "Chargement..."
            // rather than "Document introuvable.".
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Chargement...")
                }
            }

            doc == null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Document introuvable.")
                }
            }

            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        doc.title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(4.dp))

                    // Prints the document's version field after the word "Version".
                    Text(
                        "Version ${doc.version}",
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(Modifier.height(16.dp))

                    Text(doc.content)
                }
            }
        }
    }
}
