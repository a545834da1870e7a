/*
 * Lets code in package util name app.util.AppUtils as plain AppUtils.
 */
package util

typealias AppUtils = app.util.AppUtils
