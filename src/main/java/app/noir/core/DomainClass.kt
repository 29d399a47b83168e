package app.noir.core

/**
 * 網域判讀分類（三級）：
 * - [TRACKER] 追蹤/遙測網域。
 * - [REVIEW]  待復核的網域。
 * - [FUNCTIONAL] 無害的功能性網域。
 */
enum class DomainClass { TRACKER, REVIEW, FUNCTIONAL }
