package com.galvaren.printicularsdk.utils

import java.io.File

/**
 * MD5 checksums of a photo file for its upload: one for the storage integrity check, one usable
 * in the upload's file name.
 */
interface Md5Generator {
    /**
     * Base64 of the file's MD5 digest (the Content-MD5 form), or null if the file can't be read.
     */
    fun generateMd5(file: File): String?

    /**
     * URL-safe Base64 of the file's MD5 digest without padding ('-' and '_' instead of '+' and
     * '/'), or null if the file can't be read.
     */
    fun generateMd5UrlSafe(file: File): String?
}
