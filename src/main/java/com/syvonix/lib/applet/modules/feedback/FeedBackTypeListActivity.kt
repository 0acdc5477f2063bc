/*
 * Lists the sub-types that can be picked for one feedback category and opens the submit screen for
 * the one tapped. The QUESTION_TYPE extra picks the title and which static list fills the
 * RecyclerView. The adapter is a MultiTypeAdapter, which maps QuestionType items to
 * QuestionTypeDelegate. The delegate's callback forwards the applet id, the category key and the
 * tapped type's name.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.syvonix.lib.applet.R
import me.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.startFeedBackSubmitActivity
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FeedBackTypeListActivity : FeedBackBaseActivity() {

    companion object {

        /**
         * Shown only when the category key is exactly "dysfunction".
         */
        private val dysfunctionTypes = listOf(
                QuestionType.CANT_OPEN_APP,
                QuestionType.APP_FALL_BACK,
                QuestionType.APP_STUCK,
                QuestionType.WB_SCREE,
                QuestionType.CRASH,
                QuestionType.SURFACE_MIS,
                QuestionType.SURFACE_LOAD_SLOW,
                QuestionType.OTHER
        )

        /**
         * Used for every other key, including a missing one and "proSuggestion".
         */
        private val complaintTypes = listOf(
                QuestionType.PORNOGRAPHIC,
                QuestionType.ERR_GUIDE,
                QuestionType.HARASS,
                QuestionType.FAKE,
                QuestionType.SMEAR_CAMPAIGN,
                QuestionType.INCONSISTEN_SVR,
                QuestionType.ILLEGAL_CRIME,
                QuestionType.TORT,
                QuestionType.DISINFORMATION,
                QuestionType.COLL_PRI_INFO,
                QuestionType.REPORT_OTHER
        )

    }

    lateinit var navigationBar: NavigationBar
    lateinit var questionTypesView: RecyclerView
    private val adapter = MultiTypeAdapter()

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        questionTypesView = findViewById(R.id.rv_question_types)

        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        val appId = AppletTextUtils.nonNull(intent.getAppId())
        // Any key other than the two named ones, such as "complaint" or "", gets the
        // complaint-and-report title.
        when (questionType) {
            "proSuggestion" -> {
                navigationBar.setTitle(getString(R.string.fin_applet_fdbk_product_suggestions))
            }
            "dysfunction" -> {
                navigationBar.setTitle(getString(R.string.fin_applet_fdbk_abnormal_function))
            }
            else -> {
                navigationBar.setTitle(getString(R.string.fin_applet_fdbk_complaint_and_report))
            }
        }

        questionTypesView.layoutManager = LinearLayoutManager(this)
        // Registering before the items are set and the adapter is attached lets each QuestionType
        // row find its delegate when it is bound.
        adapter.register(QuestionType::class.java, QuestionTypeDelegate(this) {
            // The type's name is passed on, so the submit screen gets the category key and a name
            // such as CRASH.
            startFeedBackSubmitActivity(appId, questionType, it.name)
        })
        // A "complaint" key gives the 11 complaint types and "dysfunction" gives the 8
        // function-error types.
        adapter.items = if (questionType == "dysfunction") dysfunctionTypes else complaintTypes
        questionTypesView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_type_list)

        initStatusBar()
        initView()
    }

}
