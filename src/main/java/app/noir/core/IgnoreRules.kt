/*
 * Holds package names and host suffixes to skip. parse builds the rules from text lines, and
 * render writes them back in a form parse reads again. Host checks normalize the candidate and
 * match either the exact host or any subdomain of a rule. filterEndpoints applies that check to
 * each endpoint's host as given by Exposure.hostOf.
 */
package app.noir.core

import java.util.Locale

data class IgnoreRules(
    val packages: Set<String> = emptySet(),
    val hosts: Set<String> = emptySet(),
) {
    fun isEmpty(): Boolean = packages.isEmpty() && hosts.isEmpty()
    fun ignoresPackage(pkg: String): Boolean = pkg in packages
    fun ignoresHost(host: String): Boolean {
        // Trims spaces and a trailing dot and lowercases, so "API.Example.com." compares as
        // "api.example.com".
        val value = host.trim().trimEnd('.').lowercase(Locale.ROOT)
        // Rule "example.com" matches "example.com" and "api.example.com" but not "badexample.com";
        // a blank host matches nothing.
        return value.isNotEmpty() && hosts.any { value == it || value.endsWith(".$it") }
    }
    fun filterEndpoints(endpoints: List<String>): List<String> =
        if (hosts.isEmpty()) endpoints else endpoints.filterNot { endpoint ->
            Exposure.hostOf(endpoint)?.let(::ignoresHost) == true
        }
    fun render(): String {
        val builder = StringBuilder("# NOIR ignore rules\n")
        packages.forEach { builder.append("package ").append(it).append('\n') }
        hosts.forEach { builder.append("host ").append(it).append('\n') }
        return builder.toString()
    }

    companion object {
        val EMPTY = IgnoreRules()

        fun parse(lines: Sequence<String>): IgnoreRules {
            // Linked sets drop duplicates but keep first-seen order, so render lists the rules in
            // the order they were read.
            val packages = linkedSetOf<String>()
            val hosts = linkedSetOf<String>()
            for (raw in lines) {
                // Text from the first '#' on is treated as a comment.
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                when {
                    line.startsWith("package ") -> packages += line.removePrefix("package ").trim()
                    line.startsWith("package:") -> packages += line.removePrefix("package:").trim()
                    line.startsWith("pkg ") -> packages += line.removePrefix("pkg ").trim()
                    line.startsWith("pkg:") -> packages += line.removePrefix("pkg:").trim()
                    line.startsWith("host ") -> normalizeHost(line.removePrefix("host "))?.let(hosts::add)
                    line.startsWith("host:") -> normalizeHost(line.removePrefix("host:"))?.let(hosts::add)
                    line.startsWith("domain ") -> normalizeHost(line.removePrefix("domain "))?.let(hosts::add)
                    line.startsWith("domain:") -> normalizeHost(line.removePrefix("domain:"))?.let(hosts::add)
                    else -> packages += line
                }
            }
            return IgnoreRules(packages, hosts)
        }

        /**
         * "*.Example.COM." becomes "example.com"; names without a dot, such as "localhost", give
         * null and the line is skipped.
         */
        private fun normalizeHost(value: String): String? =
            value.trim().removePrefix("*.").trimStart('.').trimEnd('.').lowercase(Locale.ROOT)
                .takeIf { it.isNotEmpty() && '.' in it }
    }
}
