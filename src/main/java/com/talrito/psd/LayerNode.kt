/*
 * Wraps one Layer as a leaf node in the layer tree.
 */
package com.talrito.psd

class LayerNode(override val layer: Layer) : Node()
