/*
 * An exception that carries its message plus an optional hint, which is null when none is given.
 */
package app.noir.cli

internal class NoirException(message: String, val hint: String? = null) : Exception(message)
