/*
 * One grid tile; a false isImg marks the add-image tile.
 */
package com.syvonix.lib.applet.modules.feedback

data class FeedbackQuestionImg(
        val imgPath: String = "",
        val id: String = "",
        val isImg: Boolean = false
)
