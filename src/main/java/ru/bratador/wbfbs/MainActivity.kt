package ru.bratador.wbfbs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the App composable.
        // It is the theme around WbApp, passed as the shared lambda itself, so this file declares
        // no composable lambda of its own.
        setContent(content = `ComposableSingletons$MainActivityKt`.`lambda$721709396`)
    }
}
