package com.calravel

import android.app.Application
import android.content.Context
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl

/** Test application: each Robolectric test gets a new Application, so WorkManager's singleton is reset
 *  and initialised again, as the manifest's start-up provider does on a device (Robolectric does not run it). */
class TestApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Clears WorkManager's static instances left by an earlier test, before anything in this
        // Application can reach them.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // AppInitializer caches itself too. Without this reset it would keep the old Application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    override fun onCreate() {
        super.onCreate()
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
    }
}
