/*
 * Shows a bottom-anchored dialog that the user cannot cancel, asking them to grant one applet
 * scope. It records the choice through AppletScopeManager and then answers every callback queued
 * under requestScopeKey in the shared requestScopeMap. onCreate styles the views from
 * AuthViewConfig for dark or light mode, fills in the title, app type and scope text, wires the
 * background-location choice, and applies the hide and custom-view decisions of an optional
 * ScopeDialogCustomHandler. A ViewSwitcher flips between the request page and an
 * authorization-notice page, whose text is built on the first visit, either by IAuthInfoHandler or
 * from a default template with clickable spans. onStart and onStop attach and detach an activity
 * lifecycle observer and remove the map entry, so callbacks must be answered before the dialog
 * stops.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Application
import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.main.startWebViewActivity
import com.syvonix.lib.applet.main.StatusBarStyle
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import com.syvonix.lib.applet.modules.ext.dp
import com.syvonix.lib.applet.modules.ext.highlightText
import com.syvonix.lib.applet.modules.ext.isSelectedView
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.textOrDefault
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.OrientationListenLayout

import kotlinx.android.synthetic.main.fin_applet_applet_scope_dialog.*

internal class AppletScopeDialog(
    private val activity: FragmentActivity,
    private val finAppInfo: FinAppInfo,
    private val finAppConfig: FinAppConfig,
    private val appletScopeManager: AppletScopeManager,
    private val requestScopeMap: MutableMap<String, MutableList<AppletScopeRequestCallback>>,
    private val requestScopeKey: String,
    private val scopeBean: AppletScopeBean
) : Dialog(activity, R.style.FinCommonDialogTheme) {

    // Cached once; used as the key for the privacy-setting lookups and passed to the web view
    // opened from the document link.
    private val appId = finAppInfo.appId
    // Evaluated lazily and only once per dialog instance, so a theme switch while the dialog is
    // showing does not restyle it; it is true only when ThemeModeUtil reports exactly "dark".
    private val systemDarkMode by lazy {
        ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
    }

    // Dismisses the dialog when the owning activity is destroyed, so the window does not outlive
    // it; the waiting callers are answered "not granted".
    private val lifecycleObserver by lazy {
        object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                requestScopeMap[requestScopeKey]?.apply { forEach { it.allow(false) } }?.clear()
                dismiss()
            }
        }
    }

    // One interpolator instance is shared by all four page-switch animations.
    private val animationInterpolator by lazy { AccelerateDecelerateInterpolator() }
    private val animationDuration = 300L
    // Guards the ViewSwitcher. The click handlers set it to true before showNext or showPrevious.
    // It is reset to false only by the end listeners on inAnimationFromRight and
    // outAnimationToRight, because the other two animations carry no listener.
    private var isInAnimation = false

    // Moves the incoming notice page horizontally from one full own width (1.0 relative to self)
    // to its resting position at 0, with no vertical movement; its end listener reopens the
    // switcher.
    private val inAnimationFromRight by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            1.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            // 切换动画结束后才允许再次切换
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isInAnimation = false
                }
            })
        }
    }
    // Both X values are 0 relative to self and both Y values are 0, so this animation only
    // supplies the 300 ms timing and the interpolator and does not shift the view.
    private val outAnimationToLeft by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }
    // Like outAnimationToLeft, every delta here is zero, so it adds timing only; completion of the
    // back switch is signalled by outAnimationToRight instead.
    private val inAnimationFromLeft by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }
    // Slides the outgoing notice page from its position to one full own width along X; its end
    // listener clears isInAnimation after the back navigation.
    private val outAnimationToRight by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            1.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            // 切换动画结束后才允许再次切换
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isInAnimation = false
                }
            })
        }
    }

    // A fresh AuthViewConfig built with its constructor defaults; every size, color, image and
    // button style below is read from this instance.
    private val authViewConfig by lazy { FinAppConfig.UIConfig.AuthViewConfig() }

    // Created from the class named in the config and null when getInstance yields nothing. The
    // invokers let a custom view close the dialog: allowInvoker forwards an explicit status to
    // allow(), which then skips the radio choice, and denyInvoker runs deny().
    private val scopeDialogCustomHandler by lazy {
        ScopeDialogCustomHandler.getInstance(finAppConfig.scopeDialogCustomHandlerClass)?.apply {
            allowInvoker = { this@AppletScopeDialog.allow(it) }
            denyInvoker = { this@AppletScopeDialog.deny() }
        }
    }

    // The content view must be set first, because every synthetic view reference below resolves
    // against this layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_dialog)
        // Back presses and outside taps cannot close the dialog, so it closes only through allow,
        // deny, the custom handler's invokers or the lifecycle observer, each of which answers the
        // queued callbacks.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // Rotations reported by the root layout are routed to onOrientationChanged, which resizes
        // the two buttons.
        root.setOnOrientationChangedListener(object : OrientationListenLayout.OnOrientationChangedListener {
            override fun onOrientationChanged(orientation: Int) {
                this@AppletScopeDialog.onOrientationChanged(orientation)
            }
        })

        finTvAllowUsing.text =
            context.getString(R.string.fin_applet_scope_location_allow_using_short).textOrDefault()
        finTvAllowBackground.text =
            context.getString(R.string.fin_applet_scope_location_allow_short).textOrDefault()

        // Title and "apply" use the applet-name size, and the option rows use the authorize-title
        // size; the detail and the agreement title and text each get their own size.
        finTvTitle.textSize = authViewConfig.appletNameTextSize
        finTvApply.textSize = authViewConfig.appletNameTextSize
        finTvDesc.textSize = authViewConfig.authorizeTitleTextSize
        finTvAllowUsing.textSize = authViewConfig.authorizeTitleTextSize
        finTvAllowBackground.textSize = authViewConfig.authorizeTitleTextSize
        finTvDetail.textSize = authViewConfig.authorizeDescriptionTextSize
        finTvAuthNoticeTitle.textSize = authViewConfig.agreementTitleTextSize
        finTvAuthNotice.textSize = authViewConfig.agreementDescriptionTextSize
        // Both branches set the same views and differ only in picking the Dark or Light variant of
        // each color, image and button config.
        if (systemDarkMode) {
            finTvTitle.setTextColor(authViewConfig.appletNameDarkColor)
            finTvApply.setTextColor(authViewConfig.appletNameDarkColor)
            finTvDesc.setTextColor(authViewConfig.authorizeTitleDarkColor)
            finTvAllowUsing.setTextColor(authViewConfig.authorizeTitleDarkColor)
            finTvAllowBackground.setTextColor(authViewConfig.authorizeTitleDarkColor)
            finTvDetail.setTextColor(authViewConfig.authorizeDescriptionDarkColor)
            finTvAuthNoticeTitle.setTextColor(authViewConfig.agreementTitleDarkColor)
            finTvAuthNotice.setTextColor(authViewConfig.agreementDescriptionDarkColor)

            finIvAuthInfo.setImageResource(authViewConfig.agreementDarkImage)
            finIvAllowUsing.setImageResource(authViewConfig.authorizeSelectedDarkImage)
            finIvAllowBackground.setImageResource(authViewConfig.authorizeSelectedDarkImage)

            // Each button gets a pressed/unpressed text color list and a matching state-list
            // background built from the same AuthButtonConfig.
            finBtnDeny.setTextColor(getButtonTextColor(authViewConfig.rejectButtonDarkConfig))
            finBtnDeny.background = getButtonBackground(authViewConfig.rejectButtonDarkConfig)
            finBtnAllow.setTextColor(getButtonTextColor(authViewConfig.allowButtonDarkConfig))
            finBtnAllow.background = getButtonBackground(authViewConfig.allowButtonDarkConfig)
        } else {
            finTvTitle.setTextColor(authViewConfig.appletNameLightColor)
            finTvApply.setTextColor(authViewConfig.appletNameLightColor)
            finTvDesc.setTextColor(authViewConfig.authorizeTitleLightColor)
            finTvAllowUsing.setTextColor(authViewConfig.authorizeTitleLightColor)
            finTvAllowBackground.setTextColor(authViewConfig.authorizeTitleLightColor)
            finTvDetail.setTextColor(authViewConfig.authorizeDescriptionLightColor)
            finTvAuthNoticeTitle.setTextColor(authViewConfig.agreementTitleLightColor)
            finTvAuthNotice.setTextColor(authViewConfig.agreementDescriptionLightColor)

            finIvAuthInfo.setImageResource(authViewConfig.agreementLightImage)
            finIvAllowUsing.setImageResource(authViewConfig.authorizeSelectedLightImage)
            finIvAllowBackground.setImageResource(authViewConfig.authorizeSelectedLightImage)

            finBtnDeny.setTextColor(getButtonTextColor(authViewConfig.rejectButtonLightConfig))
            finBtnDeny.background = getButtonBackground(authViewConfig.rejectButtonLightConfig)
            finBtnAllow.setTextColor(getButtonTextColor(authViewConfig.allowButtonLightConfig))
            finBtnAllow.background = getButtonBackground(authViewConfig.allowButtonLightConfig)
        }

        loadImage(
            context,
            finIvAvatar,
            finAppInfo.appAvatar
        )
        // A null or empty appTitle falls back to a built-in default label passed through
        // textOrDefault.
        val tmpTitle = finAppInfo.appTitle.orEmpty()
        if (tmpTitle.isEmpty()) {
            finTvTitle.text =
                "小程序".textOrDefault()
        } else {
            finTvTitle.text = tmpTitle
        }
        // setScopeInfo must run before the hide logic below, because that logic reads
        // finTvDetail.text to decide whether the detail stays visible.
        setAppType()
        setScopeInfo()
        setNotice()

        // 后台定位权限
        if (scopeBean.isLocationBackgroundScope()) {
            finLlLocationBackground.visibility = View.VISIBLE
            finIvAllowUsing.visibility = View.GONE
            finIvAllowBackground.visibility = View.VISIBLE

            finRlAllowUsing.setOnClickListener {
                finIvAllowUsing.visibility = View.VISIBLE
                finIvAllowBackground.visibility = View.GONE
            }

            finRlAllowBackground.setOnClickListener {
                finIvAllowUsing.visibility = View.GONE
                finIvAllowBackground.visibility = View.VISIBLE
            }
        }

        // Both buttons answer every queued callback and dismiss the dialog.
        finBtnDeny.setOnClickListener {
            deny()
        }
        finBtnAllow.setOnClickListener {
            allow()
        }

        // 拦截授权说明区域的点击
        finRlAuthNotice.setOnClickListener { }

        // 隐藏功能
        val hideTitleAndDescription =
            scopeDialogCustomHandler?.isHideTitleAndDescription(context, finAppInfo, scopeBean)
                ?: false
        val hideLocationScopeOption =
            scopeDialogCustomHandler?.isHideLocationScopeOption(context, finAppInfo, scopeBean)
                ?: false
        val hideButton =
            scopeDialogCustomHandler?.isHideButton(context, finAppInfo, scopeBean) ?: false
        // When the title and description are not hidden, the description always shows and the
        // detail shows only if setScopeInfo produced text, matching setScopeInfo's own rule.
        if (hideTitleAndDescription) {
            finTvDesc.visibility = View.GONE
            finTvDetail.visibility = View.GONE
        } else {
            finTvDesc.visibility = View.VISIBLE
            finTvDetail.visibility = if (finTvDetail.text.isEmpty()) View.GONE else View.VISIBLE
        }
        // This only hides the option row; the tick views keep their visibility, so allow() still
        // reads the default background selection.
        if (hideLocationScopeOption) {
            finLlLocationBackground.visibility = View.GONE
        }
        // With the buttons hidden, the dialog can close only through the custom handler's invokers
        // or the activity being destroyed.
        if (hideButton) {
            finLlButton.visibility = View.GONE
        } else {
            finLlButton.visibility = View.VISIBLE
        }
        // A view returned by the handler is placed in finFlCustom; a null return leaves the
        // container gone.
        val customView =
            scopeDialogCustomHandler?.onCustomView(context, finAppInfo, scopeBean)
        if (customView != null) {
            finFlCustom.addView(customView)
            finFlCustom.visibility = View.VISIBLE
        } else {
            finFlCustom.visibility = View.GONE
        }

    }

    // The observer is added on every start so that destroying the activity answers the callbacks.
    // The window is stretched to full width, wrapped to its content height and pinned to the
    // bottom.
    override fun onStart() {
        super.onStart()
        activity.lifecycle.addObserver(lifecycleObserver)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
    }

    // After the observer is removed, the entry for requestScopeKey is dropped from the shared map,
    // including any callbacks no path answered.
    override fun onStop() {
        super.onStop()
        activity.lifecycle.removeObserver(lifecycleObserver)
        requestScopeMap.remove(requestScopeKey)
    }

    // Reapplies the orientation layout from the current configuration whenever the window gains
    // focus, including the first time it is shown.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    // In landscape each button gets weight 0 and a fixed width of 200 dp, for 400 dp in total. In
    // portrait each gets width 0 and weight 1, so the two buttons split the row equally.
    private fun onOrientationChanged(orientation: Int) {
        window?.apply {
            // Refreshes the status bar with the current global style each time the layout is
            // reapplied.
            updateStatusBar(activity, StatusBarStyle.current(), null, -1, false)
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (finBtnDeny.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 0f
                width = context.dp(200)
            }
            finBtnDeny.requestLayout()
            (finBtnAllow.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 0f
                width = context.dp(200)
            }
            finBtnAllow.requestLayout()
        } else {
            (finBtnDeny.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1f
                width = 0
            }
            finBtnDeny.requestLayout()
            (finBtnAllow.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1f
                width = 0
            }
            finBtnAllow.requestLayout()
        }
    }

    /**
     * 授权
     */
    private fun allow(
        scopeBeanStatus: AppletScopeBean.Status? = null
    ) {
        // There are three ways to set the status: an explicit status from the custom handler, the
        // tick chosen for background location, or a plain ALLOW. Each path persists the bean
        // through updateAppletScope before the callbacks run.
        if (scopeBeanStatus != null) {
            scopeBean.status = scopeBeanStatus
            appletScopeManager.updateAppletScope(scopeBean)
        } else if (scopeBean.isLocationBackgroundScope()) {
            // If ALLOW_WHEN_USING's tick is selected, that status wins; otherwise ALLOW is used
            // only if the background tick is selected. If neither is selected, the previous status
            // is kept and persisted unchanged.
            val isAllowUsing = finIvAllowUsing.isSelectedView()
            if (isAllowUsing) {
                scopeBean.status = AppletScopeBean.Status.ALLOW_WHEN_USING
            } else {
                val isAllowBackground = finIvAllowBackground.isSelectedView()
                if (isAllowBackground) {
                    scopeBean.status = AppletScopeBean.Status.ALLOW
                }
            }
            appletScopeManager.updateAppletScope(scopeBean)
        } else {
            scopeBean.status = AppletScopeBean.Status.ALLOW
            appletScopeManager.updateAppletScope(scopeBean)
        }
        // Every queued callback receives scopeBean.isAllow() for the status just stored. The list
        // is cleared before dismiss, so no caller is answered twice, and onStop then removes the
        // key.
        val callbackList = requestScopeMap[requestScopeKey]
        callbackList?.forEach { callback ->
            callback?.allow(scopeBean.isAllow())
        }
        callbackList?.clear()
        dismiss()
    }

    /**
     * 拒绝授权
     */
    private fun deny() {
        // Persists DISALLOW, answers every queued callback with false, clears the list and
        // dismisses.
        scopeBean.status = AppletScopeBean.Status.DISALLOW
        appletScopeManager.updateAppletScope(scopeBean)
        val callbackList = requestScopeMap[requestScopeKey]
        callbackList?.forEach { callback ->
            callback?.allow(false)
        }
        callbackList?.clear()
        dismiss()
    }

    // Pressed and unpressed states each get a rectangle with a 0.5 dp stroke and the config's
    // corner radius converted from dp. The pressed state is added first, since StateListDrawable
    // uses the first matching state.
    private fun getButtonBackground(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): Drawable {
        val stateListDrawable = StateListDrawable()

        val strokeWidth = activity.dp(0.5f)
        val cornerRadius = activity.dp(config.cornerRadius).toFloat()
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                shape = (GradientDrawable.RECTANGLE)
                setColor(config.pressedBackgroundColor)
                setStroke(strokeWidth, config.pressedBorderColor)
                setCornerRadius(cornerRadius)
            })
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                shape = (GradientDrawable.RECTANGLE)
                setColor(config.normalBackgroundColor)
                setStroke(strokeWidth, config.normalBorderColor)
                setCornerRadius(cornerRadius)
            })
        return stateListDrawable
    }

    // The order of states and colors matches: index 0 pressed gives pressedTextColor, index 1 not
    // pressed gives normalTextColor.
    private fun getButtonTextColor(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_pressed)
        )
        val colors = intArrayOf(config.pressedTextColor, config.normalTextColor)
        return ColorStateList(states, colors)
    }

    /**
     * 授权须知
     */
    private fun setNotice() {
        // 本地小程序不显示
        if (finAppInfo.isLocalApplet || finAppInfo.isLocalInterfaceApplet) {
            finIvAuthInfo.visibility = View.GONE
        } else {
            finIvAuthInfo.visibility = View.VISIBLE
        }
        // A click ignores taps while a switch is running, sets the right-to-left animations,
        // raises the flag before showNext, and then builds the notice text only if finTvAuthNotice
        // is still empty, so later visits reuse the first result.
        finIvAuthInfo.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (isInAnimation) {
                    return
                }
                finViewSwitcher.inAnimation = inAnimationFromRight
                finViewSwitcher.outAnimation = outAnimationToLeft
                isInAnimation = true
                finViewSwitcher.showNext()
                if (finTvAuthNotice.length() > 0) {
                    return
                }
                // The per-applet privacy setting may be null, and then both custom document fields
                // are null.
                val privacySettingStore =
                    StoreDatabase.getInstance(context.applicationContext as Application)
                        .privacySettingStore
                val setting = (privacySettingStore.getById(appId))
                val customDocName = setting?.customDocName
                val customDocUrl = setting?.customDocUrl
                // With no configured handler the default template is used; otherwise the handler
                // is given the first chance to supply its own text.
                val authInfoHandler = IAuthInfoHandler.getInstance(finAppConfig.authInfoHandlerClass)
                if (authInfoHandler == null) {
                    setAuthInfoWithDefault(null, customDocName, customDocUrl)
                } else {
                    setAuthInfoWithCustom(authInfoHandler, customDocName, customDocUrl)
                }
            }
        })

        // Returns to the request page with the reverse animations, using the same guard as the
        // forward switch.
        finIvBack.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (isInAnimation) {
                    return
                }
                finViewSwitcher.inAnimation = inAnimationFromLeft
                finViewSwitcher.outAnimation = outAnimationToRight
                isInAnimation = true
                finViewSwitcher.showPrevious()
            }
        })
    }

    // Clears the title before asking the handler. If the handler's callback brings no content, it
    // falls back to the default template and still passes the handler, so a document-link click
    // can be taken over by it.
    private fun setAuthInfoWithCustom(
        authInfoHandler: IAuthInfoHandler,
        customDocName: String?,
        customDocUrl: String?
    ) {
        finTvAuthNoticeTitle.text = ""
        authInfoHandler.customizeAuthInfo(
            context,
            scopeBean.scope,
            finAppInfo,
            object : IAuthInfoHandler.AuthInfoCallback {
                override fun onAuthInfo(title: String?, content: CharSequence?) {
                    // 未提供自定义内容时使用默认说明
                    if (content.isNullOrEmpty()) {
                        setAuthInfoWithDefault(authInfoHandler, customDocName, customDocUrl)
                    } else {
                        finTvAuthNoticeTitle.text = title
                        finTvAuthNotice.text = content
                    }
                }
            }
        )
    }

    private fun setAuthInfoWithDefault(
        authInfoHandler: IAuthInfoHandler?,
        customDocName: String?,
        customDocUrl: String?
    ) {
        // A custom document counts only when both its name and its URL are non-empty. For example,
        // the name "Policy" yields the guide text "《Policy》"; otherwise a string formatted with
        // the applet title is used.
        val hasCustomDoc = !customDocName.isNullOrEmpty() && !customDocUrl.isNullOrEmpty()
        var privacyProtectGuide =
            if (hasCustomDoc) "《$customDocName》" else context.getString(
                R.string.fin_applet_privacy_protect_guide_title,
                finAppInfo.appTitle
            )
        var complaintText = context.getString(R.string.fin_applet_complaint)
        // Only privacySettingType 2 places the guide text inside the notice; the other template
        // takes just the scope description and the complaint text.
        val authNoticeText = if (finAppInfo.privacySettingType == 2) {
            // 个人信息处理第三方
            context.getString(
                R.string.fin_applet_third_userinfo_auth_notice,
                scopeBean.getDesc(activity),
                privacyProtectGuide,
                complaintText
            ).highlightText(privacyProtectGuide)
        } else {
            context.getString(
                R.string.fin_applet_default_userinfo_auth_notice,
                scopeBean.getDesc(activity),
                complaintText
            ).highlightText(privacyProtectGuide)
        }
        val spannableString = SpannableStringBuilder(authNoticeText)
        // The guide span opens a document only when hasCustomDoc holds; otherwise the text keeps
        // the link color but a click does nothing.
        if (finAppInfo.privacySettingType == 2) {
            spannableString.setSpan(
                object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        if (hasCustomDoc) {
                            onDocLinkClicked(authInfoHandler, privacyProtectGuide, customDocUrl)
                        }
                    }

                    // Overriding without calling super leaves out ClickableSpan's default
                    // underline, so the link differs only by the configured dark or light color.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = if (systemDarkMode) {
                            authViewConfig.linkDarkColor
                        } else {
                            authViewConfig.linkLightColor
                        }
                    }

                },
                authNoticeText.indexOf(privacyProtectGuide),
                authNoticeText.indexOf(privacyProtectGuide) + privacyProtectGuide.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The complaint span opens the feedback page unless the UI config hides feedback and
        // complaints.
        if (!finAppConfig.uiConfig.isHideFeedbackAndComplaints.isTrue()) {
            spannableString.setSpan(object : ClickableSpan() {

                override fun onClick(widget: View) {
                    MoreMenuHelper.goToFeedbackPage(this@AppletScopeDialog.activity, finAppInfo)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = if (systemDarkMode) {
                        authViewConfig.linkDarkColor
                    } else {
                        authViewConfig.linkLightColor
                    }
                }

            }, authNoticeText.indexOf(complaintText),
                authNoticeText.indexOf(complaintText) + complaintText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is needed for the ClickableSpans to receive taps in the TextView.
        finTvAuthNotice.movementMethod = LinkMovementMethod.getInstance()
        finTvAuthNotice.text = spannableString
    }

    // The handler may take over by returning true. When the handler is null or returns anything
    // else, a web view opens customDocUrl, or an empty URL if it is null, titled with the document
    // name.
    private fun onDocLinkClicked(
        authInfoHandler: IAuthInfoHandler?,
        customDocName: String?,
        customDocUrl: String?,
        extraInfo: String? = null
    ) {
        if (authInfoHandler?.onDocLinkClicked(
                context,
                finAppInfo,
                customDocName,
                customDocUrl
            ) != true
        ) {
            context.startWebViewActivity(
                appId,
                finAppInfo.isDisableTbs,
                customDocUrl.orEmpty(),
                title = customDocName,
                data = extraInfo
            )
        }
    }

    // The detail text depends on the stored privacy setting and on whether authDescStrategy equals
    // 1; an empty or null detail hides its view.
    private fun setScopeInfo() {
        finTvDesc.text = scopeBean.getDesc(context)

        val privacySettingStore =
            StoreDatabase.getInstance(context.applicationContext as Application)
                .privacySettingStore
        val setting = (privacySettingStore.getById(appId))

        val detail = scopeBean.getDetailDesc(
            context,
            setting,
            finAppConfig.authDescStrategy == 1
        )
        finTvDetail.text = detail
        if (detail.isNullOrEmpty()) {
            finTvDetail.visibility = View.GONE
        } else {
            finTvDetail.visibility = View.VISIBLE
        }
    }

    // Release builds never show an app-type label; other types show it only when getAppTypeText
    // returns non-blank text, and the text is cleared whenever the label is hidden.
    private fun setAppType() {
        if (finAppInfo.appType == "release") {
            finTvAppType.visibility = View.GONE
            finTvAppType.text = ""
        } else {
            val appType = finAppInfo.getAppTypeText(context)
            if (appType.isNullOrBlank()) {
                finTvAppType.visibility = View.GONE
                finTvAppType.text = ""
            } else {
                finTvAppType.visibility = View.VISIBLE
                finTvAppType.text = appType
            }
        }
    }

}
