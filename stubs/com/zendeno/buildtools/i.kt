// Stand-in for the profiler's build-tools library, which ships with the profiler and no registry
// serves: an offline session, written as plain "name=value" lines to the config file the agent reads.
package com.zendeno.buildtools

import java.io.File

class i(private val sessionId: Int, private val base: File?) {
    private val settings = linkedMapOf<String, Any>()

    /** Unset (null) settings are left out. A list is written comma-separated. */
    operator fun set(name: String, value: Any?) {
        if (value != null) settings[name] = if (value is Iterable<*>) value.joinToString(",") else value
    }

    fun write(file: File) {
        file.parentFile.mkdirs()
        val lines = listOf("id=$sessionId") + listOfNotNull(base?.let { "base=$it" }) + settings.map { "${it.key}=${it.value}" }
        file.writeText(lines.joinToString("\n", postfix = "\n"))
    }
}
