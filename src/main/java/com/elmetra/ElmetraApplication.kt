/*
 * Application subclass whose onCreate adds nothing beyond the superclass call.
 */
package com.elmetra

import android.app.Application

class ElmetraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
