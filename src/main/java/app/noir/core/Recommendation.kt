package app.noir.core

/** A recommendation for one app. */
data class Recommendation(val pkg: String, val action: ActionType, val risk: String, val reason: String, val autoSafe: Boolean)
