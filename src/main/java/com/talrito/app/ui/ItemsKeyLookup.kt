/*
 * Maps a list index to the key of the item at that index.
 */
package com.talrito.app.ui

/** 按下标取 items 中的元素，并返回其 key。 */
internal class ItemsKeyLookup(private val key: (Any?) -> Any, private val items: List<Any>) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
    fun invoke(index: Int): Any = key(items[index])
}
