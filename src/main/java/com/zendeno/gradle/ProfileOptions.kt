/*
 * Declares the profiling settings shared by both tasks and the calls that turn them into the
 * agent's -agentpath VM argument. ProfileOptionsImpl supplies the defaults and the logic.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.CallTreeMode
import com.zendeno.buildtools.i
import java.io.File
import org.gradle.api.Project
import org.gradle.process.JavaForkOptions

/**
 * The profiling options of both tasks, and the agent's VM parameter made from them.
 */
interface ProfileOptions {
    var port: Int
    var nowait: Boolean
    var offline: Boolean
    var configFile: File?
    var sessionId: Int
    var callTreeMode: CallTreeMode?
    var lineNumbers: Boolean?
    var profile: Any?
    var compact: Any?
    var ignore: Any?
    var snapshotFile: Any?
    var recording: Any?
    var duration: String?
    var delay: String?
    var debugOptions: Iterable<Any>?

    fun addAgentParameter(javaForkOptions: JavaForkOptions, project: Project)

    /**
     * Takes the mode by name, ignoring case, so build scripts can pass a string instead of the
     * enum.
     */
    fun setCallTreeMode(callTreeMode: String?)

    fun toAgentPathParameter(project: Project): String

    fun createOfflineSessionConfig(project: Project): i
}
