package com.talrito.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.talrito.app.ui.AppRoot

/** 应用根：主题包住底栏三页的根内容。 */
@Composable
fun TalritoApp() {
    MaterialTheme { AppRoot.content() }
}
