// Stand-in for the app's install on a phone: the Application that Robolectric creates.
package ar.com.obdefen.smarttv.android.stubs

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * Stand-in for the phone's install of the app: the Application Robolectric creates for each test and
 * for the phone harness, with the keystore stand-in in place.
 */
class RobolectricApp : Application() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        // lifecycle's AndroidViewModelFactory keeps the first Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
