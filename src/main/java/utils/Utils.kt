/*
 * Lets code in package utils use util.Utils under the name Utils.
 */
package utils

typealias Utils = util.Utils
