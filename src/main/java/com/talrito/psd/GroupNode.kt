/*
 * Tree node holding an optional layer and its child nodes.
 */
package com.talrito.psd

class GroupNode(override val layer: Layer?, val children: List<Node>) : Node()
