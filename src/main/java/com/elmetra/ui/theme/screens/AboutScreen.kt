/*
 * Renders a scrollable, centered about page with the app logo, name, installed version, tagline
 * and credits, plus two buttons that hand off to other apps through implicit intents. The version
 * is read from the package manager in the composable body before the layout is built. Both button
 * handlers capture the composition's context to start activities.
 */
package com.elmetra.ui.theme.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmetra.R

@Composable
fun AboutScreen() {

    // Stays at the fallback label when the lookup below throws or when the package reports no
    // versionName.
    var appVersion = "Inconnue"

    val context = LocalContext.current

    try {
        // Flags 0 requests only the basic PackageInfo. Because nothing here is remembered, the
        // lookup runs again on every recomposition.
        val packageInfo = context.packageManager
            .getPackageInfo(context.packageName, 0)

        appVersion = packageInfo.versionName ?: "Inconnue"
    } catch (_: Exception) {}

    // verticalScroll lets the content scroll when the fixed spacers, the 120 dp logo and the text
    // are taller than the screen, for example in landscape.
    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Spacer(Modifier.height(30.dp))

        // The launcher drawable doubles as the logo. The content description is what accessibility
        // services read aloud.
        Image(
            painter = painterResource(id = R.drawable.ic_launcher),
            contentDescription = "Logo Elmetra",
            modifier = Modifier.size(120.dp)
        )

        Spacer(Modifier.height(20.dp))

        Text(
            "Elmetra",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(10.dp))

        // Shows the versionName string, not the numeric version code that SplashScreen compares
        // against the remote minimum.
        Text("Version $appVersion")

        Spacer(Modifier.height(10.dp))

        Text("Le meilleur endroit pour trouver, acheter et vendre.")

        Spacer(Modifier.height(25.dp))

        Text("Développé par Lorane Mivet")

        Spacer(Modifier.height(8.dp))

        Text("© 2026 Tous droits réservés")

        Spacer(Modifier.height(25.dp))

        // ACTION_VIEW on an https URI lets the system pick a browser or another matching app to
        // open the site.
        Button(onClick = {

            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://elmetra.example")
                )
            )

        }) {
            Text("Site Web")
        }

        Spacer(Modifier.height(10.dp))

        // ACTION_SENDTO with a mailto: URI matches only apps that handle that scheme; with none,
        // a message says so. The recipient comes solely from the URI.
        OutlinedButton(onClick = {

            val intent = Intent(Intent.ACTION_SENDTO)

            intent.data =
                Uri.parse("mailto:developer@elmetra.example")

            try {
                context.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "Aucune application e-mail trouvée.", Toast.LENGTH_SHORT).show()
            }

        }) {
            Text("Contact")
        }
    }
}
