package com.jalderia.tornadowatch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import com.jalderia.tornadowatch.ui.TornadoWatchTheme

/**
 * Thin phone-side shell; all of the real work happens in
 * [com.jalderia.tornadowatch.car.TornadoCarAppService].
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a static notice is shown here; nothing on the phone screen reads or changes warning
        // data.
        setContent { TornadoWatchTheme { Text("Tornado Watch is running in Android Auto.") } }
    }
}
