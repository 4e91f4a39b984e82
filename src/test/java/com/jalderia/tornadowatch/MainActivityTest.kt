/*
 * Checks under Robolectric that the phone activity shows only the notice. It starts the activity,
 * walks the Compose semantics tree from its root and compares every text found with one expected
 * string.
 */
package com.jalderia.tornadowatch

import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Collects texts depth-first, with a node's own Text entries before its children's, so the
     * list follows tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    @Test
    fun phoneScreenShowsTheNotice() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The content view's first child hosts Compose, and its first child exposes the semantics
        // root; the unmerged tree keeps each text on its own node.
        val root = (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        assertEquals(listOf("Tornado Watch is running in Android Auto."), texts(root))
    }
}
