package config

import app.styles.BuildConfig

/** This build's version, as sent with feedback. */
object AppInfo {
    @JvmField
    val version: String = BuildConfig.VERSION_NAME
}
