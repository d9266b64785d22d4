/*
 * Builds random strings from version-4 UUIDs: hyphenated for devices, and 32 hex digits with
 * hyphens removed for passwords and email addresses.
 */
package com.jalvetor.bizkaianetwork.Utils

import java.util.UUID

import kotlin.jvm.JvmStatic

object RandomGenerator {
    @JvmStatic
    fun randomDevice(): String {
        return UUID.randomUUID().toString()
    }
    fun randomEmail(): String {
        // The local part and the domain come from two separate UUIDs.
        return  "${UUID.randomUUID().toString().replace("-", "")}@${UUID.randomUUID().toString().replace("-", "")}.xxx"
    }
    fun randomPass(): String{
        return UUID.randomUUID().toString().replace("-", "")
    }
}
