/*
 * Moves the map layout and location panel as the bottom sheet slides, and shows or hides the
 * collapse button as the sheet changes state. onStateChanged stores the latest state. onSlide
 * reads that state so it toggles the button only while the sheet is settling. onSlide also
 * compares each offset with the one it stored last time to tell which way the sheet is moving.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.FrameLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.keyboard.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationPanel
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location_choose.*

internal class ChooseBottomSheetCallback(
    private val controller: ChooseController,
    private val panel: LocationPanel<*>
) : BottomSheetBehavior.BottomSheetCallback() {

    // Last state passed to onStateChanged; onSlide reads it, so the settling check depends on that
    // callback having run first.
    private var state = 0
    private var slideOffset = 0f

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        controller.invokeOnActivity { val activity = this
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                activity.collapseBtn.visibility = View.VISIBLE
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                activity.collapseBtn.visibility = View.GONE
                // Collapsing the sheet also dismisses the keyboard so it does not stay up over the
                // lowered sheet.
                KeyboardUtils.hideKeyboard(activity)
            }
        }
        state = newState
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // Example: a 1000px sheet with a 200px peek at offset 0.5 gives 400. The translation is
        // then 600, so the map moves up 300 and the panel offset becomes 300.
        val maxSlide = (bottomSheet.height - controller.bottomSheetBehavior.peekHeight) * slideOffset
        val translation = controller.bottomSheetBehavior.peekHeight + maxSlide
        controller.invokeOnActivity { val activity = this
            val mapLayout = activity.findViewById<FrameLayout>(R.id.mapLayout)
            mapLayout.translationY = -translation / 2
            panel.setOffset(translation.toInt() / 2)
            // Compared with the offset stored at the time this block runs
            val offsetDiff = slideOffset - this@ChooseBottomSheetCallback.slideOffset
            if (offsetDiff > 0) {
                if (activity.collapseBtn.visibility == View.GONE && state == BottomSheetBehavior.STATE_SETTLING) {
                    activity.collapseBtn.visibility = View.VISIBLE
                }
            } else if (offsetDiff < 0) {
                if (activity.collapseBtn.visibility == View.VISIBLE && state == BottomSheetBehavior.STATE_SETTLING) {
                    activity.collapseBtn.visibility = View.GONE
                }
            }
        }
        // Stored last so the next call can tell whether the sheet moved up or down.
        this.slideOffset = slideOffset
    }
}
