/*
 * Pairs a package name with one path string.
 */
package app.noir.core.adb

data class PackagePath(val pkg: String, val path: String)
