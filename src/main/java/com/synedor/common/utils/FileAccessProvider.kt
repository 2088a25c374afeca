/*
 * Supplies FileAccess instances; each create call returns a new FileStore.
 */
package com.synedor.common.utils

object FileAccessProvider {
    fun create(): FileAccess = FileStore()
}
