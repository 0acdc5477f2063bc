/*
 * Parses a picker request from the page as JSON, opens one of the picker dialogs and reports the
 * outcome through pageCore.invokeCallbackHandler. The result is an ok object that carries the
 * chosen index, indices or value, or a fail with "cancel" when the dialog is cancelled. The
 * multi-column picker is kept in multiPicker so that updateMultiPicker can replace its columns
 * while it is still showing. Its column changes go to the page as "onMultiPickerViewChange". The
 * region picker walks a nested name/code/children tree and rebuilds the lower columns whenever a
 * higher column changes.
 */
package com.syvonix.lib.applet.page.components.picker.helper

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.picker.dialog.DateTimePickerDialog
import com.syvonix.lib.applet.picker.dialog.MultiPickerDialog
import com.syvonix.lib.applet.picker.dialog.NormalPickerDialog
import com.syvonix.lib.applet.ui.components.picker.model.LinkageItem
import org.json.JSONArray
import org.json.JSONObject
import java.time.YearMonth

object PickerHelper {

    /**
     * Only showMultiSelectorPicker assigns this; the region and time pickers build their own
     * dialogs, so updateMultiPicker never reaches them.
     */
    private var multiPicker: MultiPickerDialog? = null

    /**
     * Null params become an empty object, so every opt lookup falls back to its default; malformed
     * JSON throws JSONException out of the calling method.
     */
    private fun json(params: String?) = JSONObject(params ?: "{}")

    /**
     * A missing or empty title yields null rather than "".
     */
    private fun title(p: JSONObject) = p.optString("title").takeIf { it.isNotEmpty() }

    /**
     * A null array gives an empty range, so the !! never runs on null; entries that are not
     * strings are converted by optString.
     */
    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }

    private fun items(list: List<String>) = list.map { LinkageItem(it) }

    private fun onCancel(method: String, callbackHandler: String?, pageCore: PageCore): () -> Unit =
        { pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "cancel")) }

    /**
     * The value goes into the ok result under key, for example key "index" with value 2 adds
     * "index":2.
     */
    private fun ok(method: String, key: String, value: Any, callbackHandler: String?, pageCore: PageCore) =
        pageCore.invokeCallbackHandler(callbackHandler, apiOk(method).put(key, value).toString())

    fun showPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) {
        val p = json(params)
        // A missing "current" starts the dialog at index 0; the index the dialog reports is
        // returned as "index".
        NormalPickerDialog(context, items(strings(p.optJSONArray("array"))), p.optInt("current"), title(p),
            onCancel("showPickerView", callbackHandler, pageCore)) { ok("showPickerView", "index", it, callbackHandler, pageCore) }.show()
    }

    fun showMultiSelectorPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) {
        val p = json(params)
        val columns = p.optJSONArray("array") ?: JSONArray()
        val current = p.optJSONArray("current")
        // There is one item list per column, and a column that is not an array becomes empty.
        // Start indices follow the column count, not the "current" array, and default to 0 where
        // "current" is missing or shorter.
        multiPicker = MultiPickerDialog(context, (0 until columns.length()).map { items(strings(columns.optJSONArray(it))) },
            (0 until columns.length()).map { current?.optInt(it) ?: 0 }, title(p),
            { column, position ->
                pageCore.sendToPageBridge("onMultiPickerViewChange", JSONObject().put("column", column).put("current", position).toString())
            },
            onCancel("showMultiPickerView", callbackHandler, pageCore)) { ok("showMultiPickerView", "current", it, callbackHandler, pageCore) }
            .also { it.show() }
    }

    fun updateMultiPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) {
        // The call fails if no multi picker was opened or it has been dismissed.
        val dialog = multiPicker?.takeIf { it.isShowing }
            ?: return pageCore.invokeCallbackHandler(callbackHandler, apiFailString("updateMultiPickerView"))
        val p = json(params)
        val columns = p.optJSONArray("array") ?: JSONArray()
        val current = p.optJSONArray("current")
        // Only the columns present in the new array are replaced; further columns of the dialog
        // keep their items.
        for (i in 0 until columns.length()) {
            dialog.updateColumn(i, current?.optInt(i) ?: 0, items(strings(columns.optJSONArray(i))).toMutableList())
        }
        pageCore.invokeCallbackHandler(callbackHandler, apiOk("updateMultiPickerView").toString())
    }

    fun showRegionPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) {
        val p = json(params)
        // Each node of the tree is read for "name", "code" and an optional "children" array.
        val root = getRegionData(context, params).first
        val selected = IntArray(3)
        // The walk goes down through the selected node of each higher column; a missing node or
        // missing children yields an empty array, so the lower columns show nothing.
        fun level(i: Int): JSONArray {
            var a = root
            for (j in 0 until i) a = a.optJSONObject(selected[j])?.optJSONArray("children") ?: JSONArray()
            return a
        }
        fun names(i: Int) = level(i).let { a -> (0 until a.length()).map { a.optJSONObject(it).optString("name") } }
        val current = strings(p.optJSONArray("current"))
        // The order matters: selected[0] is set before names(1) reads it. Unknown or missing names
        // (indexOf gives -1) fall back to 0, so a second name not found under the first gives
        // selected[1] = 0.
        for (i in 0..2) selected[i] = names(i).indexOf(current.getOrNull(i)).coerceAtLeast(0)
        // lateinit lets the change listener refer to the dialog being built; the listener only
        // runs after the assignment.
        lateinit var dialog: MultiPickerDialog
        dialog = MultiPickerDialog(context, (0..2).map { items(names(it)) }, selected.toList(), title(p), { column, position ->
            selected[column] = position
            // Changing a column resets every lower column to its first entry and reloads it from
            // the new parent. For example, changing column 0 reloads column 1 from the new top
            // node and column 2 from that node's first child.
            for (i in column + 1..2) {
                selected[i] = 0
                dialog.updateColumn(i, 0, items(names(i)).toMutableList())
            }
        }, onCancel("showMultiPickerView", callbackHandler, pageCore)) {
            val value = JSONArray()
            val code = JSONArray()
            // A column whose selected node is missing is skipped, so value and code can hold fewer
            // than three entries, but always the same number as each other.
            for (i in 0..2) level(i).optJSONObject(selected[i])?.let { value.put(it.optString("name")); code.put(it.optString("code")) }
            pageCore.invokeCallbackHandler(callbackHandler, apiOk("showMultiPickerView").put("value", value).put("code", code).toString())
        }
        dialog.show()
    }

    fun showTimePicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) {
        val p = json(params)
        // "current" is split on ":", and missing or non-numeric parts become index 0; for example
        // "8:5" selects indices 8 and 5 and reads back "08:05".
        val current = p.optString("current").split(":")
        // The columns hold hours 00–23 and minutes 00–59 as two-digit labels, so each index equals
        // its value.
        val columns = listOf(24, 60).map { n -> (0 until n).map { "%02d".format(it) } }
        MultiPickerDialog(context, columns.map { items(it) }, columns.indices.map { current.getOrNull(it)?.toIntOrNull() ?: 0 }, title(p), null,
            onCancel("showDatePickerView", callbackHandler, pageCore)) {
            // it holds the selected index of each column; the labels at those indices form
            // "HH:mm".
            ok("showDatePickerView", "value", "${columns[0][it.optInt(0)]}:${columns[1][it.optInt(1)]}", callbackHandler, pageCore)
        }.show()
    }

    fun showDatePicker(activity: Activity, params: String?, callbackHandler: String?, pageCore: PageCore) {
        val p = json(params)
        val range = p.optJSONObject("range")
        // Only the first four characters of range start and end are read as years, so "2000-05-01"
        // gives 2000; a missing or non-numeric value gives 1900 or 2100. The month and day parts
        // of the range are not applied.
        val start = range?.optString("start")?.take(4)?.toIntOrNull() ?: 1900
        val end = range?.optString("end")?.take(4)?.toIntOrNull() ?: 2100
        val (y, m, d) = listOf(R.string.fin_time_picker_year, R.string.fin_time_picker_month, R.string.fin_time_picker_day).map { activity.getString(it) }
        // A year → month → day tree is built up front, with localized suffixes; day counts come
        // from YearMonth, so February has 29 days in leap years. The default range gives 201 years
        // and 2412 month nodes.
        val years = (start..end).map { year ->
            LinkageItem("%04d$y".format(year), (1..12).map { month ->
                LinkageItem("%02d$m".format(month), (1..YearMonth.of(year, month).lengthOfMonth()).map { LinkageItem("%02d$d".format(it)) })
            })
        }
        // A "current" of the form yyyy-MM-dd is split on "-"; split always returns at least one
        // part, and missing later parts become "".
        val current = p.optString("current").split("-")
        val fields = p.optString("fields", "day")
        DateTimePickerDialog(activity, years, Triple(current[0], current.getOrElse(1) { "" }, current.getOrElse(2) { "" }), fields, title(p),
            onCancel("showDatePickerView", callbackHandler, pageCore)) { year, month, day ->
            val value = when (fields) { "year" -> year; "month" -> "$year-$month"; else -> "$year-$month-$day" }
            ok("showDatePickerView", "value", value, callbackHandler, pageCore)
        }.show()
    }

    // Region data and its type.
    fun getRegionData(context: Context, params: String?): Pair<JSONArray, String> =
        JSONArray(context.resources.openRawResource(R.raw.fin_applet_region).bufferedReader().use { it.readText() }) to ""
}
