/*
 * Parses command-line tokens into positional arguments, boolean flags and named values in one
 * pass. Option names are checked against the BOOLEAN_FLAGS, VALUE_FLAGS and ALL_OPTIONS sets, and
 * any unknown name fails only after every token has been read.
 */
package app.noir.cli

/** 極簡引數解析器（無需相依函式庫）。 */
class Args(raw: List<String>) {
    val positional = ArrayList<String>()
    val flags = HashSet<String>()
    val values = HashMap<String, String>()

    init {
        var i = 0
        while (i < raw.size) {
            val a = raw[i]
            if (a.startsWith("--")) {
                val body = a.substring(2)
                val eq = body.indexOf('=')
                when {
                    // The name must be non-empty, so "--=x" skips this branch and later fails as
                    // the unknown option "=x".
                    eq > 0 -> {
                        val name = body.substring(0, eq)
                        val value = body.substring(eq + 1)
                        when {
                            name in BOOLEAN_FLAGS -> {
                                // The value is trimmed and lowercased before the check, so any
                                // value outside FALSE_VALUES turns the flag on. A false value
                                // leaves the flag unset and does not clear an earlier setting.
                                val enabled = value.trim().lowercase() !in FALSE_VALUES
                                if (enabled) flags += name
                            }
                            name in VALUE_FLAGS && value.isEmpty() ->
                                throw NoirException(t("--$name 需要一個值。", "--$name 需要一個值。"))
                            // An empty value on an option that takes no value records it as a
                            // plain flag.
                            value.isEmpty() -> flags += name
                            else -> values[name] = value
                        }
                    }
                    body in BOOLEAN_FLAGS -> flags += body
                    body in VALUE_FLAGS -> {
                        val value = raw.getOrNull(i + 1)
                        // A next token starting with "--" counts as a missing value. A value that
                        // starts with "--" can only be given as --name=value.
                        if (value == null || value.startsWith("--")) {
                            throw NoirException(t("--$body 需要一個值。", "--$body 需要一個值。"))
                        }
                        values[body] = value
                        // Skips the token that was just used as the value.
                        i++
                    }
                    else -> flags += body
                }
            } else {
                // Tokens with one dash or no dash, such as "-v", are treated as positional.
                positional += a
            }
            i++
        }
        (flags + values.keys).firstOrNull { it !in ALL_OPTIONS }?.let {
            throw NoirException("未知選項：--$it")
        }
    }

    fun flag(name: String) = name in flags
    fun value(name: String) = values[name]
}
