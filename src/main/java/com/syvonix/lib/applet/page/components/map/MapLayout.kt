/*
 * Routes the page's map calls to this host's map plug-in and keeps the native views in step.
 * Insert creates a map fragment, puts it in a new frame with a generated id and commits it at
 * once. Update resizes the frame when a style is given and passes the params on, and the marker
 * call passes custom callout covers. Any other event removes the fragment and its frame, and every
 * call answers the callback handler with ok or a fail message.
 */
package com.syvonix.lib.applet.page.components.map

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.MapContextApi
import com.syvonix.mop.plugins.maps.map.MapFragment
import com.syvonix.mop.plugins.maps.map.model.MapParams
import org.json.JSONObject

/**
 * The page's native maps: each sits in its own frame at the component's place, as a fragment of the
 * map plug-in registered for this host (see [MapContextApi]).
 */
@SuppressLint("ViewConstructor")
class MapLayout(context: Context, private val pageCore: PageCore) : FrameLayout(context) {
    /**
     * The frames that hold map fragments, keyed by mapId.
     */
    private val frames = HashMap<String, FrameLayout>()

    private fun place(params: MapParams): LayoutParams {
        // Style values are multiplied by density; a missing width or height fills the parent, and
        // a missing left or top is 0. For example, a width of 300 at density 2 gives 600 px.
        val d = resources.displayMetrics.density
        val style = params.style
        return LayoutParams(style?.width?.let { (it * d).toInt() } ?: LayoutParams.MATCH_PARENT, style?.height?.let { (it * d).toInt() } ?: LayoutParams.MATCH_PARENT).apply {
            leftMargin = ((style?.left ?: 0F) * d).toInt()
            topMargin = ((style?.top ?: 0F) * d).toInt()
        }
    }

    fun handle(event: String, params: String?, callbackHandler: String?) {
        // Without a plug-in, the call fails at once and nothing else happens.
        val plugin = MapContextApi.of(pageCore.host) ?: return pageCore.invokeCallbackHandler(callbackHandler, apiFailString(event, "map is not available"))
        // JSON that cannot be parsed is treated as an empty object, so mapId becomes "".
        val param = runCatching { JSONObject(params ?: "{}") }.getOrDefault(JSONObject())
        val mapId = param.optString("mapId")
        val fragments = pageCore.activity.supportFragmentManager
        val notFound = "map with mapId($mapId) not found"
        val error = when (event) {
            "insertNativeMap" -> {
                val mapParams = MapParams(param)
                val (fragment, err) = plugin.manager.createMap(context, mapParams) { _, _ -> null }
                fragment?.let {
                    (it as MapFragment).setHost(pageCore.host)
                    // The fragment transaction targets its container by view id, so each frame
                    // gets its own generated id.
                    val frame = FrameLayout(context).apply { id = View.generateViewId() }
                    frames[mapId] = frame
                    addView(frame, place(mapParams))
                    visibility = VISIBLE
                    // commitNow attaches the fragment before the answer goes out, and allowing
                    // state loss lets the commit run even after the activity saved its state.
                    fragments.beginTransaction().add(frame.id, it).commitNowAllowingStateLoss()
                }
                // A non-null err from createMap becomes the fail message, and null means ok.
                err
            }
            "updateNativeMap" -> MapParams(param).let { p ->
                if (p.style != null) frames[mapId]?.layoutParams = place(p)
                if (plugin.manager.updateMapParams(p)) null else notFound
            }
            "updateNativeMapMarkers" -> param.optJSONArray("customCallouts").let { a ->
                val covers = (0 until (a?.length() ?: 0)).map { CustomCalloutCoverParams(a!!.optJSONObject(it)) }
                if (plugin.manager.setCustomCalloutCovers(mapId, covers)) null else notFound
            }
            else -> plugin.manager.removeMapFragment(mapId).let {
                if (it == null) return@let notFound
                fragments.beginTransaction().remove(it).commitNowAllowingStateLoss()
                removeView(frames.remove(mapId))
                null
            }
        }
        // A null error becomes an ok answer.
        pageCore.invokeCallbackHandler(callbackHandler, error?.let { apiFailString(event, it) } ?: apiOkString(event))
    }
}
