/*
 * Reads named fields from request parameters that arrive either as a Gson JsonObject or as a plain
 * Map. When the value is absent or of the wrong type, it returns null, false or an empty list.
 */
package com.altatix.languageserver

import com.google.gson.JsonObject

object LooseParams {

    fun string(params: Any?, name: String): String? = when (params) {
        is JsonObject -> params.get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
        is Map<*, *> -> params[name] as? String
        else -> null
    }

    fun flag(params: Any?, name: String): Boolean = when (params) {
        is JsonObject -> params.get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean
            ?: false
        is Map<*, *> -> params[name] == true
        else -> false
    }

    /**
     * Array entries that are not objects are dropped, so a mixed array yields only its JsonObject
     * or Map elements.
     */
    fun objects(params: Any?, name: String): List<Any> = when (params) {
        is JsonObject -> params.get(name)
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.filter { it.isJsonObject }
            ?: emptyList()
        is Map<*, *> -> ((params[name] as? List<*>) ?: emptyList<Any>())
            .mapNotNull { it as? Map<*, *> }
        else -> emptyList()
    }
}
