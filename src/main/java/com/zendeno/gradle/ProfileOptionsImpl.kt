/*
 * Stores the option values with their defaults and builds the -agentpath VM argument from them.
 * addAgentParameter appends that argument to a forked JVM's arguments, and toAgentPathParameter
 * assembles it. In offline mode it first writes the session settings from
 * createOfflineSessionConfig to a per-session config file. The agent library path comes from the
 * zendeno extension's installDir plus the running OS and architecture.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.CallTreeMode
import com.zendeno.buildtools.i
import java.io.File
import org.gradle.api.Project
import org.gradle.process.JavaForkOptions

/**
 * Holds the profiling options and turns them into the agent's VM parameter.
 */
class ProfileOptionsImpl : ProfileOptions {
    /**
     * Default port, used whenever offline is false.
     */
    override var port = 10001
    override var nowait = false
    override var offline = false
    override var configFile: File? = null
    override var sessionId = 0
    override var callTreeMode: CallTreeMode? = null
    override var lineNumbers: Boolean? = null
    override var profile: Any? = null
    override var compact: Any? = null
    override var ignore: Any? = null
    override var snapshotFile: Any? = null
    override var recording: Any? = null
    override var duration: String? = null
    override var delay: String? = null
    override var debugOptions: Iterable<Any>? = null

    override fun addAgentParameter(javaForkOptions: JavaForkOptions, project: Project) {
        javaForkOptions.jvmArgs(toAgentPathParameter(project))
    }

    /**
     * Null clears the mode. A name that matches no CallTreeMode in any letter case throws:
     * "Sampling" becomes SAMPLING, while "bogus" fails.
     */
    override fun setCallTreeMode(callTreeMode: String?) {
        this.callTreeMode = callTreeMode?.let { name ->
            CallTreeMode.values().find { it.name.equals(name, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown call tree mode \"$name\"")
        }
    }

    /**
     * Offline, the session is written under the build directory and config= names that file.
     */
    override fun toAgentPathParameter(project: Project): String {
        // Offline, configFile is not handed to the agent. It becomes the base= line of the
        // generated session file, which is rewritten on every call.
        val config = if (!offline) configFile else
            project.layout.buildDirectory.file("zendeno/session$sessionId.config").get().asFile
                .also { createOfflineSessionConfig(project).write(it) }
        // The order is fixed: offline or port, then nowait, then id and config only when a config
        // exists, then debugOptions via toString. For example, port 10001, configFile base and
        // debugOptions [verbose, 3] give port=10001,id=0,config=base,verbose,3.
        val options = listOf(if (offline) "offline" else "port=$port") +
            listOfNotNull("nowait".takeIf { nowait }) +
            (config?.let { listOf("id=$sessionId", "config=$it") } ?: emptyList()) +
            (debugOptions ?: emptyList()).map { it.toString() }
        return "-agentpath:${agentLibrary(project)}=${options.joinToString(",")}"
    }

    /**
     * The session's setter drops null settings and joins lists with commas. Only snapshotFile is
     * resolved against the project directory.
     */
    override fun createOfflineSessionConfig(project: Project) = i(sessionId, configFile).apply {
        this["callTreeMode"] = callTreeMode
        this["lineNumbers"] = lineNumbers
        this["profile"] = profile
        this["compact"] = compact
        this["ignore"] = ignore
        this["snapshotFile"] = snapshotFile?.let(project::file)
        this["recording"] = recording
        this["duration"] = duration
        this["delay"] = delay
    }

    /**
     * The native agent in the installation's sub-folder for the platform Gradle runs on.
     */
    private fun agentLibrary(project: Project): File {
        val installDir = project.extensions.getByType(ZendenoExtension::class.java).installDir
        // Unknown architectures fall back to x86, and macOS uses one folder for every
        // architecture.
        val arch = when (System.getProperty("os.arch")) {
            "amd64", "x86_64" -> "x64"
            "aarch64", "arm64" -> "arm64"
            else -> "x86"
        }
        val os = System.getProperty("os.name").lowercase()
        val platform = if (os.startsWith("windows")) "windows-$arch" else if (os.startsWith("mac")) "macos" else "linux-$arch"
        return File(installDir, "bin/$platform/${System.mapLibraryName("zendeno")}")
    }
}
