/*
 * Extension properties that look up the scope dialog's views by id on every access, with no
 * caching. Each one uses !!, so reading it before the dialog's content view holds that id throws a
 * NullPointerException.
 */
package kotlinx.android.synthetic.main.fin_applet_applet_scope_dialog

import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * root is cast to OrientationListenLayout, so a different view class under that id fails with a
 * ClassCastException.
 */
val Dialog.root: OrientationListenLayout get() = findViewById(R.id.root)!!
val Dialog.finViewSwitcher: ViewSwitcher get() = findViewById(R.id.finViewSwitcher)!!
val Dialog.finIvAvatar: ImageView get() = findViewById(R.id.finIvAvatar)!!
val Dialog.finTvTitle: TextView get() = findViewById(R.id.finTvTitle)!!
val Dialog.finTvAppType: TextView get() = findViewById(R.id.finTvAppType)!!
val Dialog.finTvApply: TextView get() = findViewById(R.id.finTvApply)!!
val Dialog.finIvAuthInfo: ImageView get() = findViewById(R.id.finIvAuthInfo)!!
val Dialog.finTvDesc: TextView get() = findViewById(R.id.finTvDesc)!!
val Dialog.finTvDetail: TextView get() = findViewById(R.id.finTvDetail)!!
/**
 * Several rows are typed as plain View, so any view class under those ids works.
 */
val Dialog.finLlLocationBackground: View get() = findViewById(R.id.finLlLocationBackground)!!
val Dialog.finRlAllowUsing: View get() = findViewById(R.id.finRlAllowUsing)!!
val Dialog.finTvAllowUsing: TextView get() = findViewById(R.id.finTvAllowUsing)!!
val Dialog.finIvAllowUsing: ImageView get() = findViewById(R.id.finIvAllowUsing)!!
val Dialog.finRlAllowBackground: View get() = findViewById(R.id.finRlAllowBackground)!!
val Dialog.finTvAllowBackground: TextView get() = findViewById(R.id.finTvAllowBackground)!!
val Dialog.finIvAllowBackground: ImageView get() = findViewById(R.id.finIvAllowBackground)!!
/**
 * finFlCustom is typed as FrameLayout, so callers can add custom content to it as children.
 */
val Dialog.finFlCustom: FrameLayout get() = findViewById(R.id.finFlCustom)!!
val Dialog.finLlButton: LinearLayout get() = findViewById(R.id.finLlButton)!!
/**
 * The deny and allow buttons are typed as TextView, so the layout may use a Button, which extends
 * it.
 */
val Dialog.finBtnDeny: TextView get() = findViewById(R.id.finBtnDeny)!!
val Dialog.finBtnAllow: TextView get() = findViewById(R.id.finBtnAllow)!!
val Dialog.finRlAuthNotice: View get() = findViewById(R.id.finRlAuthNotice)!!
val Dialog.finIvBack: View get() = findViewById(R.id.finIvBack)!!
val Dialog.finTvAuthNoticeTitle: TextView get() = findViewById(R.id.finTvAuthNoticeTitle)!!
val Dialog.finTvAuthNotice: TextView get() = findViewById(R.id.finTvAuthNotice)!!
