/*
 * An SDK exception whose message reads msg on each call, so reassigning msg changes the message.
 */
package com.galvaren.printicularsdk.model

class PrinticularSdkError(
    var status : String?, var code : String?, var errorTitle : String?,var msg : String?, var data : Any?)
    : Exception(msg) {
    override val message: String?
        get() = msg

    /**
     * 檢查這個錯誤是否代表伺服器處於維護模式。
     * @return 如果是維護模式，返回 true。
     */
    fun isInMaintenanceMode(): Boolean {
        // Both fields must match exactly.
        return status == "503" && code == "999901"
    }
}
