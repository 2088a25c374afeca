/*
 * Contract for handling one JSON media command and returning a JSON reply.
 */
package com.synedor.common.player

import com.synedor.common.cache.JsonObjectWrapper

interface MediaCommandHandler {
    fun handleCommand(command: JsonObjectWrapper): JsonObjectWrapper
}
