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

    fun texts(root: ViewRootForTest): List<String> =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }

    /** The clickable node with [name] as its test tag, its text or its content description. */
    fun find(root: ViewRootForTest, name: String): SemanticsNode? =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode).firstOrNull {
            it.config.getOrNull(SemanticsProperties.TestTag) == name && it.config.getOrNull(SemanticsActions.OnClick) != null
        } ?: nodes(root.semanticsOwner.rootSemanticsNode).firstOrNull { n ->
            val labels = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            name in labels && n.config.getOrNull(SemanticsActions.OnClick) != null
        }

    /** Idles until [value] gives one, for 20 s at most: the stand-ins answer on other threads. */
    fun <T : Any> await(what: () -> String, value: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < until) { "no ${what()}" }
            Thread.sleep(50)
        }
    }

    /** Clicks what [find] names under [view] once it shows. */
    fun click(view: View, name: String) {
        await(onScreen(view, "'$name' to click")) { find(laidOut(view), name) }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Waits until [text] shows under [view]. */
    fun awaitText(view: View, text: String) {
        await(onScreen(view, "'$text'")) { text.takeIf { it in texts(laidOut(view)) } }
    }

    /** Waits until a node tagged [tag] shows under [view]. */
    fun awaitTag(view: View, tag: String) {
        await(onScreen(view, "'$tag'")) {
            nodes(laidOut(view).semanticsOwner.unmergedRootSemanticsNode)
                .firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        }
    }

    /**
     * The Compose root under [view], measured and laid out: without native graphics nothing draws,
     * and a change Compose lays out only while drawing would never show.
     */
    private fun laidOut(view: View): ViewRootForTest = composeRoot(view).also { it.measureAndLayoutForTest() }

    private fun onScreen(view: View, what: String): () -> String = { "$what on a screen showing ${texts(composeRoot(view))}" }

    fun savePng(view: View, name: String): File {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
