/*
 * Records a channel's id and length; offset starts at -1 until something sets it.
 */
package com.talrito.psd

/** 通道描述 */
class ChannelInfo(val id: Int, val length: Long) {
    var offset: Int = -1
}
