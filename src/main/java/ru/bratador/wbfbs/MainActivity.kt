package ru.bratador.wbfbs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the App composable: the theme around WbApp.
        setContent(content = MainActivityContent.app)
    }
}
