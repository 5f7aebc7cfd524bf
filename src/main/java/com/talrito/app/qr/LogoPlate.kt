/*
 * Three plate options, NONE among them, each with a Chinese title.
 */
package com.talrito.app.qr

enum class LogoPlate(val title: String) { NONE("无底板"), CIRCLE("圆形"), ROUNDED("圆角方形") }
