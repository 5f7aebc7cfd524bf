package com.talrito.psd

/** 图层树节点：要么是叶子图层，要么是组。 */
sealed class Node { abstract val layer: Layer? }
