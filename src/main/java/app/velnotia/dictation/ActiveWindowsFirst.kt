package app.velnotia.dictation

import android.view.accessibility.AccessibilityWindowInfo

// Active windows first.
class ActiveWindowsFirst : Comparator<AccessibilityWindowInfo> {
    override fun compare(a: AccessibilityWindowInfo, b: AccessibilityWindowInfo): Int = compareValues(
        b.isActive, a.isActive
    )
}
