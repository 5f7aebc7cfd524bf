package com.talrito.app.qr

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.Color as UiColor

/** 前景/码眼可选色 */
private val FG_COLORS = listOf(0xFF000000, 0xFF0B57D0, 0xFF1E8E3E, 0xFFB3261E, 0xFF6A1B9A, 0xFFE8618C).map { it.toInt() }
/** 背景/底板可选色 */
private val BG_COLORS = listOf(0xFFFFFFFF, 0xFFFFF8E1, 0xFFE3F2FD, 0xFFFCE4EC, 0xFFE8F5E9, 0xFF000000).map { it.toInt() }

/**
 * 解码美化码：选图识别 → 改内容与样式（点型、码眼、颜色、背景、留白、Logo）→ 实时预览并回扫校验
 * → 按边长保存。[onSaveBitmap] 把位图按名字存进相册，返回存到了哪里。
 */
@Composable
fun QrBeautifyScreen(onSaveBitmap: suspend (Bitmap, String) -> String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val text = remember { mutableStateOf("") }
    val style = remember { mutableStateOf(QrStyle()) }
    val logo = remember { mutableStateOf<Bitmap?>(null) }
    val logoStyle = remember { mutableStateOf(LogoStyle()) }
    val source = remember { mutableStateOf<Bitmap?>(null) }
    val candidates = remember { mutableStateOf(emptyList<String>()) }
    val status = remember { mutableStateOf("选择一张含二维码的图片识别，或直接输入内容") }
    val busy = remember { mutableStateOf(false) }
    val check = remember { mutableStateOf(Check.NONE) }
    var sizeText by remember { mutableStateOf("1024") }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy.value = true
        status.value = "正在识别…"
        scope.launch { pickAndScan(ctx, uri, source, candidates, status, text, busy) }
    }
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { readLogo(ctx, uri, logo, status) }
    }

    // 实时预览：内容、样式或 Logo 一变就重画，画好后回扫校验；新的变化会取消上一轮
    val preview by produceState<Pair<Bitmap, QrMatrix>?>(null, text.value, style.value, logo.value, logoStyle.value) { withContext(Dispatchers.Main.immediate) {
        check.value = Check.NONE
        if (text.value.isEmpty()) { value = null; return@withContext }
        val r = try {
            withContext(Dispatchers.Default) { encodeAndRender(logo.value, text, style, logoStyle) }
        } catch (e: QrTooLong) {
            value = null; status.value = e.message ?: "二维码内容过长"; return@withContext
        }
        value = r
        check.value = Check.CHECKING
        val ok = withContext(Dispatchers.Default) { QrEngine.validate(r.first, text.value) }
        check.value = if (ok) Check.OK else Check.FAIL
    } }

    fun save() {
        val size = QrEngine.clampSize(sizeText.toIntOrNull() ?: 1024)
        busy.value = true
        scope.launch {
            val b = try {
                withContext(Dispatchers.Default) { renderExport(size, text, logo, style, logoStyle) }
            } catch (e: QrTooLong) {
                status.value = e.message ?: "二维码内容过长"; busy.value = false; return@launch
            }
            useBitmap(b) { bmp ->
                scope.launch {
                    try {
                        runExportAction({ saveAndReport(it, onSaveBitmap, status) }, bmp)
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
    }

    val s = style.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { pickImage.launch("image/*") }, enabled = !busy.value) { Text("选择图片识别") }
            source.value?.let { Image(it.asImageBitmap(), "原图", Modifier.height(64.dp)) }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(status.value, style = MaterialTheme.typography.bodySmall)
        // 识别到多个码时点选切换
        if (candidates.value.size > 1) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                candidates.value.forEach { c ->
                    FilterChip(selected = c == text.value, onClick = { text.value = c }, label = { Text(c.take(30)) })
                }
            }
        }
        OutlinedTextField(
            value = text.value, onValueChange = { text.value = it },
            label = { Text("二维码内容") }, modifier = Modifier.fillMaxWidth(),
        )

        Title("点型")
        Options(DotShape.entries, s.dot, { it.title }) { style.value = s.copy(dot = it) }
        Title("码眼")
        Options(EyeShape.entries, s.eye, { it.title }) { style.value = s.copy(eye = it) }
        Title("前景色")
        Swatches(FG_COLORS, s.fg) { style.value = s.copy(fg = it) }
        Title("码眼颜色")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterChip(selected = s.eyeColor == null, onClick = { style.value = s.copy(eyeColor = null) }, label = { Text("同前景") })
            Swatches(FG_COLORS, s.eyeColor) { style.value = s.copy(eyeColor = it) }
        }
        Title("背景")
        Options(BgMode.entries, s.bg, { it.title }) { style.value = s.copy(bg = it) }
        if (s.bg == BgMode.COLOR) Swatches(BG_COLORS, s.bgColor) { style.value = s.copy(bgColor = it) }
        // 透明背景按贴在白底上估计
        val under = if (s.bg == BgMode.COLOR) s.bgColor else Color.WHITE
        if (!QrEngine.contrastOk(s.fg, under) || !QrEngine.contrastOk(s.eyeColor ?: s.fg, under)) {
            Text("前景与背景颜色太接近，可能无法识别", color = MaterialTheme.colorScheme.error)
        }
        Title("留白 ${s.margin} 格")
        Slider(
            value = s.margin.toFloat(), onValueChange = { style.value = s.copy(margin = it.roundToInt()) },
            valueRange = 0f..6f, steps = 5,
        )

        Title("Logo")
        val ls = logoStyle.value
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { pickLogo.launch("image/*") }) { Text(if (logo.value == null) "添加 Logo" else "更换 Logo") }
            if (logo.value != null) OutlinedButton(onClick = { logo.value = null }) { Text("移除 Logo") }
        }
        if (logo.value != null) {
            Options(LogoPlate.entries, ls.plate, { it.title }) { logoStyle.value = ls.copy(plate = it) }
            if (ls.plate != LogoPlate.NONE) Swatches(BG_COLORS, ls.plateColor) { logoStyle.value = ls.copy(plateColor = it) }
            Title("Logo 尺寸 ${ls.sizePct}%")
            Slider(
                value = ls.sizePct.toFloat(), onValueChange = { logoStyle.value = ls.copy(sizePct = it.roundToInt()) },
                valueRange = QrLogo.MIN_PCT.toFloat()..QrLogo.MAX_PCT.toFloat(),
            )
        }

        preview?.let { (bmp, q) ->
            Image(
                bmp.asImageBitmap(), "二维码预览",
                Modifier.size(260.dp).align(Alignment.CenterHorizontally),
            )
            // 纠错等级与实际 Logo 占比（按纠错能力缩小后的）
            val info = "纠错 ${q.ec} · ${q.size}×${q.size} 模块" +
                if (logo.value != null) " · Logo 实际 ${"%.1f".format(QrLogo.layout(q, ls).sizePct)}%" else ""
            Text(info, style = MaterialTheme.typography.bodySmall)
        }
        when (check.value) {
            Check.NONE -> {}
            Check.CHECKING -> Text("正在回扫校验…")
            Check.OK -> Text("✓ 回扫校验通过")
            Check.FAIL -> Text("✗ 回扫识别失败，请加大对比度、换简单点型或缩小 Logo", color = MaterialTheme.colorScheme.error)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = sizeText, onValueChange = { sizeText = it.filter(Char::isDigit).take(4) },
                label = { Text("导出边长（256–4096 px）") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            Button(onClick = { save() }, enabled = preview != null && !busy.value) { Text("保存到相册") }
        }
    }
}

@Composable
private fun Title(t: String) = Text(t, style = MaterialTheme.typography.titleSmall)

@Composable
private fun <T> Options(items: List<T>, selected: T, title: (T) -> String, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { FilterChip(selected = it == selected, onClick = { onPick(it) }, label = { Text(title(it)) }) }
    }
}

/** 一排色块；选中的加粗边框 */
@Composable
private fun Swatches(colors: List<Int>, selected: Int?, onPick: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        colors.forEach { c ->
            Box(
                Modifier.size(28.dp)
                    .border(BorderStroke(if (c == selected) 3.dp else 1.dp, UiColor.Gray), CircleShape)
                    .padding(3.dp).background(UiColor(c), CircleShape)
                    .clickable { onPick(c) }
                    .semantics { contentDescription = "颜色 #%08X".format(c) },
            )
        }
    }
}
