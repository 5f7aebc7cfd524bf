/*
 * Stores a font substitution map as one JSON object in the "fonts" SharedPreferences and provides
 * a Compose dialog for editing such a map. The dialog starts from the aliases held by AndroidFonts
 * and lists each missing font with its current target. A row's button switches to a searchable
 * picker, and choosing an entry updates the in-memory map and returns to the list. The map reaches
 * onApply only from the apply button in list view, and the dialog itself never calls saveFontMap.
 */
package com.talrito.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrito.app.text.AndroidFonts
import org.json.JSONObject

/** 从 SharedPreferences 读取保存的字体映射，读不到或解析失败时返回空表 */
fun loadFontMap(ctx: Context): Map<String, String> {
    // An absent key returns an empty map without parsing; any exception while parsing makes
    // runCatching fall back to an empty map, so partially read entries are discarded.
    val raw = ctx.getSharedPreferences("fonts", Context.MODE_PRIVATE).getString("map", null) ?: return emptyMap()
    return runCatching {
        val o = JSONObject(raw)
        buildMap { o.keys().forEach { put(it, o.getString(it)) } }
    }.getOrDefault(emptyMap())
}
fun saveFontMap(ctx: Context, m: Map<String, String>) {
    // Each call overwrites the whole stored object, so the caller must pass the complete map;
    // apply() writes in the background.
    val o = JSONObject(); m.forEach { o.put(it.key, it.value) }
    ctx.getSharedPreferences("fonts", Context.MODE_PRIVATE).edit().putString("map", o.toString()).apply()
}

/** 字体替换映射面板。为缺失的字体选替代字体，确认时把映射回传给调用方。 */
@Composable
fun FontMapDialog(missing: List<String>, fonts: AndroidFonts, sample: (String) -> String, onClose: () -> Unit, onApply: (Map<String, String>) -> Unit) {
    // Seeded with a HashMap copy of fonts.aliases, so edits stay local until onApply; remember has
    // no keys, so edits survive recomposition even if fonts changes.
    var m by remember { mutableStateOf<Map<String, String>>(HashMap(fonts.aliases)) }
    // Null means list view; otherwise it holds the missing font being edited, and it also decides
    // whether the confirm button applies or goes back.
    var pick by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("") }
    val all = remember(fonts) { fonts.available }
    AlertDialog(onDismissRequest = onClose, confirmButton = {
        if (pick == null) TextButton(onClick = { onApply(m) }) { Text("应用") }
        else TextButton(onClick = { pick = null }) { Text("返回") }
    }, dismissButton = { TextButton(onClick = onClose) { Text("关闭") } },
    title = { Text(pick?.let { "给「$it」选替代字体" } ?: "字体替换映射") },
    text = {
        val key = pick
        if (key == null) Column {
            Text("只影响改过的文字；应用后会按新字体重排已改的文字层，映射会记住，下次打开用到同名字体的 PSD 也生效", style = MaterialTheme.typography.bodySmall)
            LazyColumn(Modifier.heightIn(max = 420.dp)) { items(missing) { key ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    val mapped = m[key]
                    Column(Modifier.weight(1f)) {
                        Text(key, style = MaterialTheme.typography.bodyMedium)
                        // Previews the sample in the currently mapped family; an empty sample
                        // hides this line.
                        sample(key).takeIf { it.isNotEmpty() }?.let { Text(it, fontFamily = fonts.familyOf(mapped), fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        Text(mapped?.let { "→ $it" } ?: "签名/新增：默认映射", style = MaterialTheme.typography.labelSmall)
                    }
                    // Clearing filter makes every picker open unfiltered.
                    TextButton(onClick = { pick = key; filter = "" }) { Text("替换") }
                }
            } }
        } else Column {
            OutlinedTextField(value = filter, onValueChange = { filter = it }, modifier = Modifier.fillMaxWidth(), label = { Text("搜索字体") }, singleLine = true)
            val withGlyph = sample(key)
            // Matches the alias only, not the label, case-insensitively; a blank filter keeps
            // every font.
            val list = all.filter { filter.isBlank() || it.first.contains(filter, true) }
            // Using the alias as the item key requires aliases in fonts.available to be unique,
            // since LazyColumn rejects duplicate keys.
            LazyColumn(Modifier.heightIn(max = 400.dp)) { items(list, key = { it.first }) { (alias, label) ->
                val cur = m[key]
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Building a new map with + replaces the state value so the list recomposes,
                    // and clearing pick returns straight to the list after one choice.
                    RadioButton(selected = cur == alias, onClick = { m = m + (key to alias); pick = null })
                    Column(Modifier.weight(1f)) { Text(alias, style = MaterialTheme.typography.bodyMedium); if (withGlyph.isNotEmpty()) Text(withGlyph, fontFamily = fonts.familyOf(alias), fontSize = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    Text(label, style = MaterialTheme.typography.labelSmall, modifier = Modifier.wrapContentWidth())
                }
            } }
        }
    })
}
