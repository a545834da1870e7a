package app.util

/** The app version gate (remote config "min_version_code"). */
class VersionUtils {
    companion object {
        fun isCurrentVersionSupported(): Boolean = AppUtils.isAppVersionUpToDate()
    }
}
