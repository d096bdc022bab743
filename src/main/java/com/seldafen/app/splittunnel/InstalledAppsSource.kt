package com.seldafen.app.splittunnel

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.seldafen.app.demo.demoInstalledApps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enumerates installed apps that hold INTERNET and classifies each for the split-tunnel picker.
 * Demo data, when present, replaces the PackageManager query.
 */
object InstalledAppsSource {

    /** Facts about one package, independent of PackageManager. */
    data class Candidate(
        val packageName: String,
        val label: String,
        val holdsInternet: Boolean,
        val launchable: Boolean,
        val isSystem: Boolean,
    )

    /**
     * ownPackage defaults to this app's own package, which filterAndSort always drops from the
     * result.
     */
    suspend fun load(context: Context, ownPackage: String = context.packageName): List<InstalledApp> =
        withContext(Dispatchers.IO) {
            /**
             * Demo data is returned as is, skipping both the PackageManager query and
             * filterAndSort, so it is neither filtered nor sorted here.
             */
            demoInstalledApps()?.let { return@withContext it }
            val pm = context.packageManager
            val flags = 0
            /**
             * Each package costs a label load, a permission check and up to two launch-intent
             * lookups, hence Dispatchers.IO. Either a normal or a leanback launch intent makes it
             * launchable.
             */
            val candidates = pm.getInstalledApplications(flags).map { info ->
                Candidate(
                    packageName = info.packageName,
                    label = info.loadLabel(pm).toString(),
                    holdsInternet = pm.checkPermission(Manifest.permission.INTERNET, info.packageName) ==
                        PackageManager.PERMISSION_GRANTED,
                    launchable = pm.getLaunchIntentForPackage(info.packageName) != null ||
                        pm.getLeanbackLaunchIntentForPackage(info.packageName) != null,
                    isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                )
            }
            /**
             * Ties on the lowercased label fall back to package name, so two apps labelled "Maps"
             * keep a stable order.
             */
            filterAndSort(candidates, ownPackage)
        }

    /** Pure: drop our own package, keep only INTERNET holders, order by label (case-insensitive) then package name. */
    internal fun filterAndSort(candidates: List<Candidate>, ownPackage: String): List<InstalledApp> =
        candidates.asSequence()
            .filter { it.packageName != ownPackage }
            .filter { it.holdsInternet }
            .map { InstalledApp(it.packageName, it.label, it.isSystem, it.launchable) }
            .sortedWith(compareBy({ it.label.lowercase() }, { it.packageName }))
            .toList()

    /** Pure: the rows actually rendered, with the system-app toggle and the search query applied. */
    fun visible(apps: List<InstalledApp>, query: String, showSystemApps: Boolean): List<InstalledApp> =
        apps.filter { app -> showSystemApps || app.launchable || !app.isSystem }
            .filter { app ->
                query.isBlank() ||
                    app.label.contains(query, ignoreCase = true) ||
                    app.packageName.contains(query, ignoreCase = true)
            }
}
