package app.noir.core

/**
 * 已連線的 Android 裝置。
 *
 * @param serial 裝置序號（adb identity）
 * @param state 連線狀態
 * @param model 機型
 * @param product product codename
 */
data class Device(
    val serial: String,
    val state: String,
    val model: String = "",
    val product: String = "",
)
