package com.seldafen.app.l10n

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * App-lifetime holder for the string resolver. On API 33+ it resolves against the
 * application's current configuration; below that it resolves against AppCompat's stored
 * per-app locales, or the device configuration when none is stored. Digits are always Latin.
 */
object L10n {
    /**
     * install() may run on a different thread from the str() and plural() callers, so the write
     * must be visible to them.
     */
    @Volatile
    private var resolver: Resolver? = null

    fun install(app: Context) {
        // Only the application context is kept, so a passed Activity is not held for the app's
        // lifetime.
        val applicationContext = app.applicationContext
        // From API 33 the per-app language is part of the application configuration. Below that,
        // AppCompat's stored locales have to be applied by hand.
        resolver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppResources(applicationContext)
        } else {
            PerAppLocaleResources(applicationContext)
        }
    }

    /** Null arguments are formatted as empty strings. */
    fun str(
        @StringRes id: Int,
        vararg args: Any?,
    ): String = resolverOrFallback().str(id, *Array(args.size) { args[it] ?: "" })

    /**
     * Unlike str(), args are passed on unchanged, with no null replacement. quantity picks the
     * plural form.
     */
    fun plural(
        @PluralsRes id: Int,
        quantity: Int,
        vararg args: Any,
    ): String = resolverOrFallback().plural(id, quantity, *args)

    /** The installed resolver, or the reflectively loaded `EnglishStrings` when install() was not called. */
    private fun resolverOrFallback(): Resolver =
        resolver
            ?: runCatching {
                // The class is looked up by name, so a missing class or wrong type yields null and
                // the call fails with IllegalStateException.
                Class.forName("com.seldafen.app.l10n.EnglishStrings").getField("INSTANCE").get(null) as? Resolver
            }.getOrNull()
            ?: throw IllegalStateException("L10n.install() not called")

    /** Forces Latin digits through the Unicode `nu` locale keyword. */
    internal fun forceLatinDigits(locale: Locale): Locale =
        Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("nu", "latn").build()

    private fun withLatinDigits(locales: LocaleList): LocaleList {
        // An empty list is returned unchanged. Each entry gets nu=latn, so "ar-EG" becomes
        // "ar-EG-u-nu-latn" and shows digits 0-9.
        if (locales.isEmpty) return locales
        return LocaleList(
            *Array(locales.size()) { forceLatinDigits(locales[it]) },
        )
    }

    interface Resolver {
        fun str(
            @StringRes id: Int,
            vararg args: Any,
        ): String

        fun plural(
            @PluralsRes id: Int,
            quantity: Int,
            vararg args: Any,
        ): String
    }

    private class AppResources(private val app: Context) : Resolver {
        /**
         * A context is built on every call, so a configuration change applies at once, at the cost
         * of a rebuild per string.
         */
        private fun context(): Context {
            // The configuration is copied so the application's shared configuration is never
            // mutated.
            val config = Configuration(app.resources.configuration)
            config.setLocales(withLatinDigits(config.locales))
            return app.createConfigurationContext(config)
        }

        override fun str(
            @StringRes id: Int,
            vararg args: Any,
        ): String = context().resources.getString(id, *args)

        override fun plural(
            @PluralsRes id: Int,
            quantity: Int,
            vararg args: Any,
        ): String = context().resources.getQuantityString(id, quantity, *args)
    }

    /**
     * Pre-API-33 resolver: resolves via AppCompat's stored per-app locale(s), or the device
     * config when none is stored, caching the configured context per language-tag list.
     */
    private class PerAppLocaleResources(private val app: Context) : Resolver {
        @Volatile
        private var cachedTags: String? = null

        /**
         * cachedTags starts null and a tag string is never null, so the first call always builds a
         * context.
         */
        @Volatile
        private var cachedContext: Context = app

        private fun context(): Context {
            val appLocales = AppCompatDelegate.getApplicationLocales()
            val locales =
                if (appLocales.isEmpty) {
                    app.resources.configuration.locales
                } else {
                    appLocales.unwrap() as LocaleList
                }
            val tags = locales.toLanguageTags()
            // The configured context is rebuilt only when the language-tag list changes.
            if (tags != cachedTags) {
                val config = Configuration(app.resources.configuration)
                config.setLocales(withLatinDigits(locales))
                cachedContext = app.createConfigurationContext(config)
                cachedTags = tags
            }
            return cachedContext
        }

        override fun str(
            @StringRes id: Int,
            vararg args: Any,
        ): String = context().resources.getString(id, *args)

        override fun plural(
            @PluralsRes id: Int,
            quantity: Int,
            vararg args: Any,
        ): String = context().resources.getQuantityString(id, quantity, *args)
    }
}
