/*
 * Exercises the PSD engine on plain JVM fixtures: parsing and compositing engine.psd, a
 * hue/saturation range in hue.psd, decoding a composite from a truncated file, the text model of a
 * text layer, a PsdWriter round trip, GifWriter output read back through ImageIO, and tiled
 * against whole rendering. Canvas pixels are premultiplied floats, which at() rounds to 0..255 for
 * exact comparison.
 */
package com.talrito.psd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class PsdEngineTest {
    /**
     * JUnit makes a new instance for each test, so each test parses engine.psd again.
     */
    private val psd = PsdParser.parse(javaClass.getResourceAsStream("/psd/engine.psd")!!.readBytes())
    private fun layer(name: String) = psd.layers.first { it.name == name }

    /** Premultiplied RGBA of one canvas pixel, rounded to 0..255. */
    private fun Canvas.at(x: Int, y: Int) = IntArray(4) { Math.round(px[((y - oy) * width + (x - ox)) * 4 + it] * 255) }

    @Test
    fun parseThenRender() {
        assertEquals(64, psd.width)
        assertTrue(layer("hidden").hidden)
        // Root children run bottom-up from bg; green sits inside grp, so it is not among them.
        assertEquals(listOf("bg", "red", "hidden", "grp", "title", "so"), psd.root.children.map { it.layer!!.name })
        val c = Renderer(psd).render()
        assertArrayEquals(intArrayOf(255, 0, 0, 255), c.at(16, 16))       // red layer where it lies
        assertArrayEquals(intArrayOf(0, 255, 0, 255), c.at(40, 16))       // layer inside the group
        // The hidden layer's pixel shows opaque white from the layers beneath it.
        assertArrayEquals(intArrayOf(255, 255, 255, 255), c.at(30, 30))   // hidden layer does not show
        assertArrayEquals(intArrayOf(255, 255, 0, 255), c.at(48, 48))     // smart object
    }

    @Test
    fun hueSaturationRangeTurnsOnlyItsHues() {
        val c = Renderer(PsdParser.parse(javaClass.getResourceAsStream("/psd/hue.psd")!!.readBytes())).render()
        assertArrayEquals(intArrayOf(255, 0, 0, 255), c.at(0, 0))     // red is outside the blues range
        // Blue at hue 240° turned by 60° reaches 300°, which is magenta (255, 0, 255).
        assertArrayEquals(intArrayOf(255, 0, 255, 255), c.at(1, 0))   // blue, in it, turned by 60°
    }

    @Test
    fun truncatedCompositeDecodesWhatTheFileHolds() {
        // the file ends inside the merged image's RLE rows: the first rows (white, 2 bytes each) are there
        val bytes = javaClass.getResourceAsStream("/psd/engine.psd")!!.readBytes()
        // Keeps the 2-byte compression word, the RLE row-length table of 2 bytes per row for 64
        // rows in each channel, and 6 bytes, which hold the first three white rows.
        val cut = PsdParser.parse(bytes.copyOf(psd.imageDataOffset + 2 + psd.channels * 64 * 2 + 6))
        assertEquals(255, SmartObjects.compositeArgb(cut)!!.px[0] shr 16 and 0xFF)
    }

    @Test
    fun textModelOfTextLayer() {
        val m = TextModels.parse(layer("title").text!!)!!
        assertEquals("Hello", m.text.trimEnd('\r'))
        assertEquals("SimHei", m.styleAt(0).font)
        assertEquals(12.0, m.styleAt(0).size, 0.01)
    }

    @Test
    fun writtenPsdParsesBack() {
        val red = layer("red"); val green = layer("green")
        val composite = ArgbImage(64, 64, IntArray(64 * 64) { -1 })
        // Arguments: no text changes, red hidden, green shifted by (2, 3), and an all-white
        // composite; green's 34, 11 below implies it started at 32, 8.
        val out = PsdWriter.write(psd, emptyMap(), mapOf(red.index to false), mapOf(green.index to intArrayOf(2, 3)), composite)
        val back = PsdParser.parse(out.bytes)
        assertEquals(psd.layers.map { it.name }, back.layers.map { it.name })
        assertTrue(back.layers.first { it.name == "red" }.hidden)
        assertFalse(back.layers.first { it.name == "bg" }.hidden)
        val g = back.layers.first { it.name == "green" }
        assertEquals(listOf(34, 11), listOf(g.left, g.top))
        assertEquals("Hello", TextModels.parse(back.layers.first { it.name == "title" }.text!!)!!.text.trimEnd('\r'))
    }

    @Test
    fun gifHoldsTheFramesGiven() {
        val bytes = ByteArrayOutputStream()
        val gif = GifWriter(bytes, 4, 3)
        val colours = intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt())
        // 12 = 4 × 3 pixels, each frame one solid colour with a delay of 10.
        for (c in colours) gif.addFrame(IntArray(12) { c }, 10)
        gif.finish()
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(bytes.toByteArray().inputStream())
        assertEquals(3, reader.getNumImages(true))
        for (i in colours.indices) {
            val img = reader.read(i)
            assertEquals(4, img.width); assertEquals(3, img.height)
            assertEquals(colours[i], img.getRGB(2, 1))
        }
    }

    @Test
    fun tiledRenderEqualsWholeRender() {
        val whole = Renderer(psd).render()
        // Tiles of 20 over 64 px give edges of 20, 20, 20 and 4, and each float may differ by at
        // most 1e-4.
        val tiled = Tiles.renderAll(psd, tile = 20)
        for (i in whole.px.indices) assertEquals("at $i", whole.px[i], tiled.px[i], 1e-4f)
    }
}
