/*
 * Downloads a font through the SDK into a local file, then records its path and availability on
 * the font. I/O and SDK errors mark the font unavailable, while a null stream leaves its state
 * unchanged.
 */
package com.galvaren.printicularsdk.utils

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

suspend fun IFont.downloadFont(fileDir: String, printicularSDK: PrinticularSDK){

    try {
        val inputStream = printicularSDK.downloadFont(this.fontUrl)

        if(inputStream == null){
            return
        }

        val path = getFontPath(fileDir)
        var output: FileOutputStream? = null
        try {
            val file = File(path)
            if (!file.exists()) {
                file.createNewFile()
            }
            output = FileOutputStream(path)
            // Copies in 4 KB chunks until read returns -1.
            val buffer = ByteArray(4 * 1024)
            var read: Int
            while (inputStream.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
            }
            output.flush()

            // This line runs only after the full copy and flush succeed.
            localPath = path
            setIsAvailable(true)
        } catch (e: IOException) {
            e.printStackTrace()
            this.setIsAvailable(false)
        } finally {
            try {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    } catch (exception: PrinticularSdkError){
         exception.printStackTrace()
        this.setIsAvailable(false)
    }

}
/**
 * Reuses a stored local path, or else builds one: storagePath "/data/fonts" and name "Serif" give
 * "/data/fonts/Serif.ttf".
 */
fun IFont.getFontPath(storagePath: String): String {
    val localPath = this.localPath
    return if (localPath.isNotNullOrEmpty()) localPath else storagePath + "/" + name + ".ttf"
}
