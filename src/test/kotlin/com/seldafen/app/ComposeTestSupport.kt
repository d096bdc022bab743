package com.seldafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Minimal Compose inspection without androidx.compose.ui:ui-test (not on Maven Central for 1.10.x). */
object ComposeTestSupport {
    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    fun composeRoot(v: View): ViewRootForTest {
        fun find(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return find(v) ?: error("no Compose root under $v")
    }

    fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** The clickable node with [name] as its test tag, its text or its content description. */
    fun clickable(root: ViewRootForTest, name: String): SemanticsNode? =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode).firstOrNull {
            it.config.getOrNull(SemanticsProperties.TestTag) == name && it.config.getOrNull(SemanticsActions.OnClick) != null
        } ?: nodes(root.semanticsOwner.rootSemanticsNode).firstOrNull { n ->
            val labels = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            name in labels && n.config.getOrNull(SemanticsActions.OnClick) != null
        }

    /** Clicks the element named [name] (as [clickable] finds it) on the screen under [view]. */
    fun click(view: View, name: String) {
        val node = clickable(composeRoot(view), name) ?: error("nothing to click named '$name' on this screen")
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun texts(root: ViewRootForTest): List<String> =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }

    fun savePng(view: View, name: String): File {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
