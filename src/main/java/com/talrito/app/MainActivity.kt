/*
 * Sets up the single Compose screen: a fresh launch (not a recreation) clears leftover export temp
 * files on a background thread, then enables edge-to-edge and shows TalritoApp.
 */
package com.talrito.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.talrito.app.export.Exporter

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全新启动时在后台清理导出临时文件
        if (savedInstanceState == null) Thread { Exporter.cleanupTemp(applicationContext) }.start()
        enableEdgeToEdge()
        setContent { TalritoApp() }
    }
}
