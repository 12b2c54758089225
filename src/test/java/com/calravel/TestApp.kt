package com.calravel

import android.app.Application
import android.content.Context
import androidx.work.impl.WorkManagerImpl

/** Test application: each Robolectric test gets a new Application, so WorkManager's singleton is reset
 *  before the manifest's start-up provider initialises it again. */
class TestApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
