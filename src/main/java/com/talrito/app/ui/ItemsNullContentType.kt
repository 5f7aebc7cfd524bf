package com.talrito.app.ui

/** LazyListScope.items 的默认 contentType：恒返回 null。 */
internal object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
