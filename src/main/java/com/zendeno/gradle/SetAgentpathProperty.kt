/*
 * Stores a profiling agent parameter string as an extra property on the project, where other build
 * logic can read it by name. Every profiling option is a delegated property that reads and writes
 * a single private ProfileOptionsImpl instance, and each overridden method forwards to that same
 * instance. The one task action reads propertyName, asks the shared options for the agent path
 * parameter and writes the result into the project's extra properties, so all options must be
 * configured before the task runs.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.CallTreeMode
import com.zendeno.buildtools.i
import java.io.File
import org.gradle.api.Project
import org.gradle.api.internal.ConventionTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.process.JavaForkOptions

/**
 * Sets an agentpath parameter in an extra property for the current Project.
 */
open class SetAgentpathProperty : ConventionTask(), ProfileOptions {
    /**
     * Holds the real option state. The property delegates and forwarding methods below all use
     * this instance, so the task keeps no option values of its own.
     */
    private val profileOptions = ProfileOptionsImpl()

    /**
     * Name of the extra property to write. It defaults to null and is checked only when the action
     * runs, not at configuration time.
     */
    @get:Input
    var propertyName: String? = null

    @TaskAction
    fun setProperty() {
        // Setting an extra property replaces any existing value with the same name. A missing
        // propertyName fails the task at execution with IllegalArgumentException, before any
        // parameter is built.
        project.extensions.extraProperties.set(
                propertyName ?: throw IllegalArgumentException("The property \"propertyName\" must be set"),
                toAgentPathParameter(project))
    }

    /**
     * The getter annotations make each option a task input for up-to-date checks. Optional lets
     * the value be null, and configFile is tracked as a file, so its contents count too.
     */
    @get:Input
    override var port: Int by profileOptions::port
    @get:Input
    override var nowait: Boolean by profileOptions::nowait
    @get:Input
    override var offline: Boolean by profileOptions::offline
    @get:InputFile
    @get:Optional
    override var configFile: File? by profileOptions::configFile
    @get:Input
    override var sessionId: Int by profileOptions::sessionId
    @get:Optional
    @get:Input
    override var callTreeMode: CallTreeMode? by profileOptions::callTreeMode
    @get:Optional
    @get:Input
    override var lineNumbers: Boolean? by profileOptions::lineNumbers
    @get:Optional
    @get:Input
    override var profile: Any? by profileOptions::profile
    @get:Optional
    @get:Input
    override var compact: Any? by profileOptions::compact
    @get:Optional
    @get:Input
    override var ignore: Any? by profileOptions::ignore
    @get:Optional
    @get:Input
    override var snapshotFile: Any? by profileOptions::snapshotFile
    @get:Optional
    @get:Input
    override var recording: Any? by profileOptions::recording
    @get:Optional
    @get:Input
    override var duration: String? by profileOptions::duration
    @get:Optional
    @get:Input
    override var delay: String? by profileOptions::delay
    @get:Optional
    @get:Input
    override var debugOptions: Iterable<Any>? by profileOptions::debugOptions

    /**
     * These overrides only forward to the shared options, so their behaviour is entirely that of
     * ProfileOptionsImpl.
     */
    override fun addAgentParameter(javaForkOptions: JavaForkOptions, project: Project) =
            profileOptions.addAgentParameter(javaForkOptions, project)

    override fun setCallTreeMode(callTreeMode: String?) = profileOptions.setCallTreeMode(callTreeMode)

    override fun toAgentPathParameter(project: Project) =
            profileOptions.toAgentPathParameter(project)

    override fun createOfflineSessionConfig(project: Project): i =
            profileOptions.createOfflineSessionConfig(project)
}
