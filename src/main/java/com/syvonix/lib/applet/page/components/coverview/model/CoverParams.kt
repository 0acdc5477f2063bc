/*
 * These are plain data holders for cover-view calls: create or update a view by viewId with an
 * optional parent, position, style, text, icon or scroll offset; remove it by viewId; or animate
 * it toward final style values. Every field except viewId is nullable and defaults to null.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class CoverParams(
    val viewId: String,
    val parentId: String? = null,
    val fixed: Boolean? = null,
    val hide: Boolean? = null,
    val position: Position? = null,
    val style: CoverStyle? = null,
    val content: String? = null,
    val iconPath: String? = null,
    val scrollTop: Float? = null
)

data class CoverStyle(
    val bgColor: String? = null,
    val color: String? = null,
    val fontSize: Float? = null,
    val opacity: Float? = null
)

data class RemoveParams(val viewId: String)

/**
 * The duration defaults to 400 when it is not given, and FinalStyle keeps every target value as a
 * string.
 */
data class AnimateParams(val viewId: String, val duration: Long = 400, val finalStyle: FinalStyle? = null)

data class FinalStyle(
    val rotate: String? = null,
    val opacity: String? = null,
    val scaleX: String? = null,
    val scaleY: String? = null,
    val left: String? = null,
    val top: String? = null,
    val offsetLeft: String? = null,
    val offsetTop: String? = null
)
