package com.zenvatia.printicularandroid.model

/**
 * Which template region a component image was rendered for.
 */
enum class ComponentImageType {
    IMAGE_REGION,
    TEXT_REGION
}
