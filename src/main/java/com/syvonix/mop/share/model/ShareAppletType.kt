/*
 * Lists the three share targets, each pairing a platform drawable icon with a string resource for
 * its label.
 */
package com.syvonix.mop.share.model

import com.syvonix.mop.share.R

enum class ShareAppletType(val iconRes: Int, val nameRes: Int) {
    WECHAT_FRIEND(android.R.drawable.ic_menu_send, R.string.fin_share_wechat_friend),
    WECHAT_MOMENT(android.R.drawable.ic_menu_gallery, R.string.fin_share_wechat_moment),
    LINK(android.R.drawable.ic_menu_share, R.string.fin_share_copy_link)
}
