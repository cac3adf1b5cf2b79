/*
 * Pads a view by a fixed 16dp margin plus the current window insets (system bars, display cutout,
 * caption bar), and enlarges the top edge to clear an action bar drawn over the content and the
 * bottom edge to clear the on-screen keyboard. apply sets the bare margin at once, then recomputes
 * through applyInsetsToPadding both from an inset listener and from a posted task.
 * applyInsetsToPadding reads the root insets, takes the larger of each competing edge and builds
 * the final padding with resolve.
 */
package dev.koj.monitor.ui

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import kotlin.math.max

object ContentInsets {
    /**
     * Adds the same base to every edge and returns the values in setPadding order: left, top,
     * right, bottom; base 48 with insets 0, 63, 0, 126 gives [48, 111, 48, 174].
     */
    fun resolve(
        base: Int,
        insetLeft: Int,
        insetTop: Int,
        insetRight: Int,
        insetBottom: Int,
    ): IntArray {
        return intArrayOf(
            base + insetLeft,
            base + insetTop,
            base + insetRight,
            base + insetBottom,
        )
    }

    fun apply(
        activity: Activity,
        view: View,
    ) {
        // Sixteen dp is converted to pixels and truncated by toInt, so at density 2.75 it becomes
        // 44.
        val basePadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            view.resources.displayMetrics,
        ).toInt()
        val systemBars = WindowInsets.Type.systemBars()
        val cutout = WindowInsets.Type.displayCutout()
        val caption = WindowInsets.Type.captionBar()
        val mask = systemBars or cutout or caption
        view.setPadding(basePadding, basePadding, basePadding, basePadding)
        view.setOnApplyWindowInsetsListener { v, insets ->
            applyInsetsToPadding(mask, basePadding, activity, v)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // The posted call runs after the view is attached, so insets that were already present
        // before the listener was set still get applied.
        view.post { applyInsetsToPadding(mask, basePadding, activity, view) }
        view.requestApplyInsets()
    }

    private fun applyInsetsToPadding(
        mask: Int,
        basePadding: Int,
        activity: Activity,
        v: View,
    ) {
        // Before attachment there are no root insets, and the view keeps only the base padding.
        val rootInsets = v.rootWindowInsets ?: return
        val sys = rootInsets.getInsets(mask)
        val imeBottom = rootInsets.getInsets(WindowInsets.Type.ime()).bottom
        val actionBarTop = actionBarOverlayTop(activity)
        // Taking the maximum instead of a sum avoids counting the same strip twice: a status bar
        // of 63 under an action bar ending at 210 gives 210.
        val effectiveTop = max(sys.top, actionBarTop)
        // When the keyboard is open its inset (for example 800) replaces the navigation bar inset
        // (for example 126), because it already covers that area.
        val effectiveBottom = max(sys.bottom, imeBottom)
        val resolved = resolve(
            basePadding, sys.left, effectiveTop, sys.right, effectiveBottom,
        )
        v.setPadding(resolved[0], resolved[1], resolved[2], resolved[3])
    }

    // Bottom edge of an action bar drawn over the content, or 0 when the content starts below it.
    fun actionBarOverlayTop(activity: Activity): Int {
        val content = activity.findViewById<View>(android.R.id.content)
            ?: return 0
        val contentLoc = IntArray(2)
        content.getLocationOnScreen(contentLoc)
        val contentScreenTop = contentLoc[1]
        // A positive screen y means the content already begins below any action bar.
        if (contentScreenTop > 0) return 0
        val containerId = activity.resources.getIdentifier(
            "action_bar_container", "id", "android"
        )
        val container = activity.findViewById<View?>(containerId) ?: return 0
        if (container.height <= 0) return 0
        val loc = IntArray(2)
        container.getLocationOnScreen(loc)
        // The container's screen top plus its height is the screen y of the action bar's bottom
        // edge.
        return loc[1] + container.height
    }
}
