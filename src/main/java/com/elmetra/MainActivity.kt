/*
 * Launch activity that installs the splash screen, logs its creation and sets the Compose App() as
 * its content.
 */
package com.elmetra

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        // The splash screen is installed before super.onCreate, which the splash screen library
        // requires.
        installSplashScreen()

        super.onCreate(savedInstanceState)
        Log.e("MAIN_ACTIVITY", "onCreate exécuté")

        setContent {
            App()
        }
    }
}
