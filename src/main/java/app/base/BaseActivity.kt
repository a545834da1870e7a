/*
 * Lets app.base code use base.BaseActivity under this name; both are one class.
 */
package app.base

typealias BaseActivity = base.BaseActivity
