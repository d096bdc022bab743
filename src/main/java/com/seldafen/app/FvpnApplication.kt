package com.seldafen.app

import android.app.Application
import com.seldafen.app.edition.Edition
import com.seldafen.app.hs.HsStatusLine
import com.seldafen.app.l10n.L10n
import com.seldafen.tunnel.log.FvpnLogTree
import com.seldafen.tunnel.mesh.MeshRestore
import com.seldafen.tunnel.net.AutoConnectEngine

/**
 * The process: plants the log tree, installs the string resolver and the edition, then builds the
 * process-wide [AppGraph] that the activity, the widget, the report assembler and the assistant
 * read through `(applicationContext as FvpnApplication).graph`.
 */
class FvpnApplication : Application() {
    /** Built on first read; [onCreate] reads it, so it exists once the process has started. */
    val graph: AppGraph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        FvpnLogTree.plantOnce(this)
        L10n.install(this)
        // Before the graph: it reads the edition when it picks the billing port.
        Edition.init(this)
        HsStatusLine.start(graph.snapshot)
        AutoConnectEngine.start(this)
        MeshRestore.atLaunch(this)
    }
}
