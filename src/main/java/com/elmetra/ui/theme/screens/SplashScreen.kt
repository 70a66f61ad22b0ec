/*
 * Shows a green branded splash while a startup sequence runs in order. Offers are loaded first,
 * then the installed version code is compared against a remote minimum. If the installed code is
 * lower, the force-update callback gets a message and a download URL, and the sequence ends there.
 * Otherwise the finished callback fires after a one-second pause. Each step starts only after the
 * previous call returns.
 */
package com.elmetra.ui.theme.screens

import android.content.Context
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmetra.remote.AppVersionLoader
import com.elmetra.remote.SupabaseLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun SplashScreen(
    onFinished: () -> Unit,
    onForceUpdate: (String, String) -> Unit
) {
    val context = LocalContext.current
    var visible by remember { mutableStateOf(true) }

    // Keyed on Unit, the block starts once when the splash enters composition and is cancelled if
    // the splash leaves. A splash removed during the one-second delay therefore never calls
    // onFinished.
    LaunchedEffect(Unit) {

        // 🔥 LOAD OFFERS EN PREMIER
        SupabaseLoader.loadOffers()

        // 👉 current version
        val currentVersion = getCurrentVersionCode(context)

        // 👉 check update
        val updateInfo = AppVersionLoader.load()

        // A null updateInfo skips the check entirely. Example: installed code 12 with
        // minimumVersionCode 15 forces the update, while an installed code of 15 or above lets the
        // splash proceed normally.
        if (
            updateInfo != null &&
            currentVersion < updateInfo.minimumVersionCode
        ) {
            // Null message or URL fall back to built-in defaults, so the callback always receives
            // two non-null strings.
            // The navigation behind the callback must run on the main thread, not on the loader's.
            withContext(Dispatchers.Main) {
                onForceUpdate(
                    updateInfo.message ?: "Une mise à jour est obligatoire pour continuer.",
                    updateInfo.apkUrl ?: "https://elmetra.example/download/elmetra.apk"
                )
            }

            // Returning here skips the delay and onFinished, so only one of the two callbacks
            // runs.
            return@LaunchedEffect
        }

        // Keeps the splash on screen one more second after the checks finish, before moving on.
        delay(1000)

        onFinished()
    }

    AnimatedVisibility(
        visible = visible,
        enter = fadeIn()
    ) {

        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF2E7D32)),
            contentAlignment = Alignment.Center
        ) {

            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Icon(
                    imageVector = Icons.Default.ShoppingCart,
                    contentDescription = "Elmetra",
                    tint = Color.White,
                    modifier = Modifier.size(120.dp)
                )

                Spacer(Modifier.height(20.dp))

                Text(
                    text = "Elmetra",
                    color = Color.White,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "Le marché moderne",
                    color = Color.White,
                    fontSize = 16.sp
                )
            }
        }
    }
}

/**
 * From API 28 (P) onward, longVersionCode replaces the deprecated versionCode. It is narrowed to
 * Int to match the Int comparison in SplashScreen.
 */
private fun getCurrentVersionCode(context: Context): Int {

    val packageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode.toInt()
    } else {
        // Older devices expose only the Int versionCode, so the deprecation warning is suppressed
        // for this branch.
        @Suppress("DEPRECATION")
        packageInfo.versionCode
    }
}
