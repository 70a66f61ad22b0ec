/*
 * Renders a centred column with a bold title, the given message and a single button. The button
 * fires an ACTION_VIEW intent for apkUrl. There is no Scaffold and no top bar, so leaving this
 * screen depends only on the caller no longer showing it.
 */
package com.elmetra.ui.theme.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Blocking screen shown when the installed version is too old. It has no back or close action:
 * the only way forward is the update button, which opens apkUrl in whatever app handles it.
 */
@Composable
fun ForceUpdateScreen(
    message: String,
    apkUrl: String
) {
    // The composition's context is used to start the activity that handles the link.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Mise à jour obligatoire",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(16.dp))

        Text(
            message,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(24.dp))

        // apkUrl goes into the intent exactly as given; the app Android picks for that link
        // decides how it is opened.
        Button(onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
            )
        }) {
            Text("Mettre à jour")
        }
    }
}
