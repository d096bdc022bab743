package com.seldafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Minimal Compose inspection without androidx.compose.ui:ui-test (not on Maven Central for 1.10.x). */
object ComposeTestSupport {
    /**
     * Lets the main looper run, then lays out each window's Compose root, as Compose's own test
     * rule does: a root lays out a changed subtree when it draws, and Robolectric's legacy
     * graphics never draw.
     */
    fun idle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        WindowManagerGlobal.getInstance().windowViews.forEach { v -> if (v.isAttachedToWindow) findRoot(v)?.measureAndLayoutForTest() }
    }

    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    fun composeRoot(v: View): ViewRootForTest = findRoot(v) ?: error("no Compose root under $v")

    fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    fun texts(root: ViewRootForTest): List<String> =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }

    /** The clickable node (any node, unless [clickable]) with [name] as its test tag, its text or its content description. */
    fun find(root: ViewRootForTest, name: String, clickable: Boolean = true): SemanticsNode? =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode).firstOrNull {
            it.config.getOrNull(SemanticsProperties.TestTag) == name && (!clickable || it.config.getOrNull(SemanticsActions.OnClick) != null)
        } ?: nodes(root.semanticsOwner.rootSemanticsNode).firstOrNull { n ->
            val labels = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            name in labels && (!clickable || n.config.getOrNull(SemanticsActions.OnClick) != null)
        }

    /** The node named [name] (see [find]), scrolling the screen down to it as a user would; null when there is none. */
    fun scrollTo(view: View, name: String, clickable: Boolean = true): SemanticsNode? {
        find(composeRoot(view), name, clickable)?.let { return it }
        // Else from the top of the screen's scrolling list down to its end.
        for (direction in listOf(-1f, 1f)) {
            var seen = emptyList<String>()
            while (true) {
                val root = composeRoot(view)
                if (direction > 0) find(root, name, clickable)?.let { return it }
                val now = texts(root)
                if (now == seen) break
                seen = now
                nodes(root.semanticsOwner.unmergedRootSemanticsNode).lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                    ?.let { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, direction * it.size.height * 0.6f) }
                idle()
            }
        }
        return null
    }

    /** Clicks the node named [name], scrolling the screen down to it; a disabled one can't be clicked, as a user would find. */
    fun click(view: View, name: String) {
        val node = scrollTo(view, name) ?: error("nothing to click named '$name' on this screen: ${texts(composeRoot(view))}")
        check(SemanticsProperties.Disabled !in node.config) { "'$name' is disabled on this screen: ${texts(composeRoot(view))}" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types [text] into the field with [tag] as its test tag, or whose label is [tag]. */
    fun type(view: View, tag: String, text: String) {
        val root = composeRoot(view)
        val field = nodes(root.semanticsOwner.unmergedRootSemanticsNode).firstOrNull {
            it.config.getOrNull(SemanticsActions.SetText) != null &&
                (it.config.getOrNull(SemanticsProperties.TestTag) == tag || nodes(it).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == tag } })
        } ?: error("no field named '$tag' on this screen")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun savePng(view: View, name: String): File {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
