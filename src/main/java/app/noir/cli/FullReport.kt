/*
 * Groups one device, its report metadata, the app entries and the recommendations into a single
 * value with read-only properties.
 */
package app.noir.cli

import app.noir.core.AppEntry
import app.noir.core.Device
import app.noir.core.Recommendation
import app.noir.core.ReportMeta

data class FullReport(
    val device: Device,
    val meta: ReportMeta,
    val apps: List<AppEntry>,
    val recommendations: List<Recommendation>,
)
