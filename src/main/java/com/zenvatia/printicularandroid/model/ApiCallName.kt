package com.zenvatia.printicularandroid.model

/**
 * Backend calls a loading dialog can wait for.
 */
enum class ApiCallName {
    STORE_SEARCH
}
