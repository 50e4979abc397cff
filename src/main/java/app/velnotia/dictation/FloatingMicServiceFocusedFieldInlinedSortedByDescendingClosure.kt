package app.velnotia.dictation

import android.view.accessibility.AccessibilityWindowInfo
import kotlin.comparisons.compareValues

// Active windows first.
@Suppress("UNCHECKED_CAST")
class FloatingMicServiceFocusedFieldInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as AccessibilityWindowInfo).isActive, (a as AccessibilityWindowInfo).isActive
    )
}
