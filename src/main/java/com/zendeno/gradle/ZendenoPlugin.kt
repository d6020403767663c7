package com.zendeno.gradle

import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The extension "zendeno": where the profiler is installed.
 */
open class ZendenoExtension {
    var installDir: File? = null
}

/**
 * Applied by the id "com.zendeno". Registers the extension "zendeno".
 */
class ZendenoPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("zendeno", ZendenoExtension::class.java)
    }
}
