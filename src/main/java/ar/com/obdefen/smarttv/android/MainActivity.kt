/*
 * Entry screen: in release builds it marks the window secure and closes when a debugger is
 * attached; otherwise it starts monitoring and shows SmartTVControlApp.
 */
package ar.com.obdefen.smarttv.android

import android.os.Bundle
import android.os.Debug
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!BuildConfig.DEBUG) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }

        if (!BuildConfig.DEBUG && Debug.isDebuggerConnected()) {
            finish()
            // Returning keeps monitoring setup and content from running after finish().
            return
        }

        // Inicializar monitoring
        FirebaseMonitoring.initialize(this)

        setContent {
            SmartTVControlApp()
        }
    }
}
