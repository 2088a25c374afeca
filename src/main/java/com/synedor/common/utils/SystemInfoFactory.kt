/*
 * Supplies the SystemInfo in use, a new JVMSystemUtils on every call.
 */
package com.synedor.common.utils

fun createSystemInfo(): SystemInfo {
    return JVMSystemUtils()
}
