package com.zenvatia.printicularandroid.service.ipapi

/**
 * Looks up the country of the device's public IP address.
 */
interface IpToLocationInterface {
    suspend fun location(): IpToLocation?
}
