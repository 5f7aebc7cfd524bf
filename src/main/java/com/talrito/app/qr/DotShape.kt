/*
 * Seven dot shape options, each paired with a Chinese title string.
 */
package com.talrito.app.qr

enum class DotShape(val title: String) {
    SQUARE("方形"), CIRCLE("圆点"), ROUNDED("圆角"), DIAMOND("菱形"),
    STAR("星形"), HEXAGON("六边形"), LIQUID("液态连接")
}
