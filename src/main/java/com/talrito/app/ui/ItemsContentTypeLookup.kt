/*
 * Maps a list index to the contentType of the item at that index.
 */
package com.talrito.app.ui

/** 按下标取 items 中的元素，并返回其 contentType。 */
internal class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Any?) -> Any? {
    /**
     * toInt truncates any Number, so 2.9 reads items[2].
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
