/*
 * Builds the app's root screen: a Scaffold whose bottom navigation bar has one item per Tab entry,
 * with the selected index kept in saveable state. The Tools tab shows ToolsTab in the body, and
 * every other tab shows its label as a centered title.
 */
package com.talrito.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal object AppRoot {
  val content: @Composable () -> Unit = {
    var current: Int by rememberSaveable {
      // Starts on the first Tab entry, and rememberSaveable keeps the choice across recomposition
      // and configuration changes.
      mutableIntStateOf(0)
    }
    Scaffold(bottomBar = {
      NavigationBar {
        // The loop index is stored as the selection and equals each Tab's ordinal, so the body can
        // compare it with Tab.Tools.ordinal.
        Tab.entries.forEachIndexed { i, tab ->
          NavigationBarItem(
            selected = current == i,
            onClick = { current = i },
            icon = { Icon(tab.icon, contentDescription = tab.label) },
            label = { Text(tab.label) },
          )
        }
      }
    }) { inner ->
      if (current == Tab.Tools.ordinal) {
        // Padding by the Scaffold's inner values keeps the content clear of the bottom bar.
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
          ToolsTab()
        }
      } else {
        // Tabs other than Tools only show a placeholder title
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
          Text("${Tab.entries[current].label}（开发中）", style = MaterialTheme.typography.titleMedium)
        }
      }
    }
  }
}
