/*
 * Launches MainActivity under Robolectric with real rendering on a 360x640dp xhdpi screen, after
 * leaving a stray file in the export temp folder. The test then waits for startup to delete that
 * file, checks two labels, draws the window into a bitmap, checks that it is not flat and saves it
 * as a PNG.
 */
package com.talrito.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** 启动应用：全新启动清掉导出临时文件，显示底栏首页；截图留在 target/screen.png（README 的启动命令） */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun freshStartCleansExportTempAndShowsTheApp() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The file is written before launch, so only app startup can remove it.
        val left = File(File(ctx.cacheDir, "export_tmp").apply { mkdirs() }, "left.png").apply { writeText("x") }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitUntil(5_000) { !left.exists() }
            rule.onNodeWithText("贴纸机（开发中）").assertExists()
            rule.onNodeWithText("工具").assertExists()
            sc.onActivity { a ->
                val root = a.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val colours = HashSet<Int>()
                // Samples every 7th pixel in both directions, which is about 103 by 183 samples on
                // the 720x1280 px xhdpi screen. More than three distinct colours shows that more
                // than a plain background was drawn.
                for (y in 0 until bmp.height step 7) for (x in 0 until bmp.width step 7) colours += bmp.getPixel(x, y)
                assertTrue(colours.size > 3)
                // The folder comes from the screenshot.dir system property, with target as the
                // default, and it is created first so that writing the file can succeed.
                File(System.getProperty("screenshot.dir", "target"), "screen.png").apply { parentFile!!.mkdirs() }
                    .outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
