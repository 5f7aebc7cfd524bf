/*
 * Six eye shape options, each paired with a Chinese title string.
 */
package com.talrito.app.qr

enum class EyeShape(val title: String) {
    SQUARE("经典方形"), ROUNDED("经典圆角"), BIG_ROUNDED("大圆角"),
    CIRCLE("同心圆"), CIRCLE_SQUARE("圆框方心"), SQUARE_CIRCLE("方框圆心")
}
