/*
 * Gives callers a CronetSource without exposing the internal JNI-backed class.
 */
package com.synedor.common.io

object CronetSourceFactory {
    fun create(): CronetSource { return JVMSCronetSource() }
}
