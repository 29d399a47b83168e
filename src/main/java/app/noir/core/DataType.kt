/*
 * Lists sensitive data capabilities, each paired with a Chinese label; the comma after ACCOUNTS is
 * valid Kotlin trailing-comma syntax.
 */
package app.noir.core

/** 敏感資料能力（執行期權限/存取） */
enum class DataType(val label: String) {
    LOCATION("位置"),
    CONTACTS("通訊錄"),
    SMS("簡訊"),
    CALLS("通話記錄"),
    MIC("麥克風"),
    CAMERA("相機"),
    SCREEN("螢幕"),
    APPS("應用程式清單"),
    IDENTITY("裝置識別碼"),
    FILES("檔案/相簿"),
    CALENDAR("行事曆"),
    ACCOUNTS("帳號"),
}
