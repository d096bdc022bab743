package com.seldafen.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.seldafen.app.demo.demoApply
import com.seldafen.app.demo.demoInitialRoute
import com.seldafen.app.design.FvpnTheme
import com.seldafen.app.mesh.MeshLink
import com.seldafen.app.shell.PhoneShell
import com.seldafen.app.shell.Route
import com.seldafen.app.shell.TvShell
import com.seldafen.app.tv.TvRoute
import com.seldafen.app.tv.TvTheme
import com.seldafen.app.tv.isTv
import com.seldafen.app.widget.EXTRA_OPEN_LOCATIONS
import com.seldafen.tunnel.mesh.TunnelMesh
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The one activity: the phone shell under [FvpnTheme], or the TV shell under [TvTheme] on a TV.
 * A FragmentActivity, because BiometricPrompt needs one. singleTop, so the widget, the mesh
 * notifications, invite links and the checkout return reach the running instance in
 * [onNewIntent]; each intent becomes a route the shell opens.
 */
class MainActivity : FragmentActivity() {
    private val graph: AppGraph get() = (application as FvpnApplication).graph

    /** The route the latest intent asks for; the shell opens it and clears it. */
    private val openRoute = MutableStateFlow<String?>(null)

    private var tv = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts on the splash theme; the app theme replaces it before anything draws.
        setTheme(R.style.Theme_Seldafen)
        super.onCreate(savedInstanceState)
        tv = isTv(this)
        demoApply(intent)
        // A recreated activity restores its back stack, so only a fresh start reads the intent.
        if (savedInstanceState == null) openRoute.value = routeFor(intent)
        val startRoute = demoInitialRoute() ?: if (tv) TvRoute.CONNECT else Route.CONNECT
        setContent {
            if (tv) {
                TvTheme { TvShell(graph, startRoute, openRoute) }
            } else {
                FvpnTheme { PhoneShell(graph, startRoute, openRoute) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        demoApply(intent)
        openRoute.value = routeFor(intent)
    }

    override fun onResume() {
        super.onResume()
        graph.raiseAutomaticUpsellOnResume()
    }

    /**
     * The route [intent] asks for: an invite link or a mesh notification's open target
     * ([MeshLink]), or the widget's location chip; null for a plain launch.
     */
    private fun routeFor(intent: Intent?): String? {
        if (intent == null) return null
        val link = MeshLink.from(
            intent.getStringExtra(TunnelMesh.EXTRA_OPEN),
            intent.dataString,
            intent.getStringExtra(TunnelMesh.EXTRA_OPEN_ADDR),
        )
        if (tv) {
            // The TV has no sharing or invite screens; it opens what it has.
            return when {
                link is MeshLink.Open && link.screen == TunnelMesh.OPEN_DEVICES -> TvRoute.DEVICES
                link is MeshLink.Open && link.screen == TunnelMesh.OPEN_LOCATIONS -> TvRoute.LOCATIONS
                intent.getBooleanExtra(EXTRA_OPEN_LOCATIONS, false) -> TvRoute.LOCATIONS
                else -> null
            }
        }
        return when (link) {
            is MeshLink.Accept -> Route.meshAccept(link.secret)
            is MeshLink.Open -> when (link.screen) {
                TunnelMesh.OPEN_SHARING -> Route.MESH_SHARING
                TunnelMesh.OPEN_LOCATIONS -> Route.LOCATIONS
                else -> link.meshAddr?.let { "${Route.DEVICES}?addr=$it" } ?: Route.DEVICES
            }
            null -> if (intent.getBooleanExtra(EXTRA_OPEN_LOCATIONS, false)) Route.LOCATIONS else null
        }
    }
}
