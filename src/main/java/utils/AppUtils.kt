/*
 * Lets code in package utils refer to app.util.AppUtils as AppUtils.
 */
package utils

typealias AppUtils = app.util.AppUtils
