/*
 * Runs the project's tests with a profiling agent attached to the forked test JVM. Option
 * properties and profiling methods all forward to one private ProfileOptionsImpl, as in the other
 * profiling task. executeTests first adds the agent parameter to this task's fork options and then
 * runs the normal Test execution. On Gradle 8.1 and newer, the test classes and classpath are
 * wired lazily from the "test" JVM test suite through companion helpers, so they are resolved only
 * when read.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.CallTreeMode
import com.zendeno.buildtools.i
import java.io.File
import org.gradle.api.Project
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.testing.Test
import org.gradle.process.JavaForkOptions
import org.gradle.testing.base.TestingExtension
import org.gradle.util.GradleVersion

/**
 * A test task which profiles the tests.
 */
abstract class TestProfile : Test(), ProfileOptions {
    /**
     * Shared option state. Every delegated property and forwarding method below uses this
     * instance.
     */
    private val profileOptions = ProfileOptionsImpl()

    init {
        group = "ZendeNo"

        // The suite wiring applies only from Gradle 8.1 on. Older versions keep the directories
        // and classpath that Test sets by default.
        if (GradleVersion.current() >= GradleVersion.version("8.1")) {
            // resolved lazily, the test suite may not be configured yet
            testClassesDirs = project.files(project.provider { testClassesDirsOf(this) })
            // Uses the same lazy provider pattern as the test classes directories, taking the
            // runtime classpath of the suite's sources.
            classpath = project.files(project.provider { classpathOf(this) })
        }
    }

    /**
     * Returns null when the project has no TestingExtension, when no suite is named "test", or
     * when that suite is not a JvmTestSuite.
     */
    private fun findSuite(): JvmTestSuite? {
        val testingExtension = project.extensions.findByType(TestingExtension::class.java)
            ?: return null

        return testingExtension.suites.findByName("test") as? JvmTestSuite
    }

    /**
     * The agent must be added before super.executeTests(), which starts the test run, so options
     * changed during configuration are in effect when the JVM is forked.
     */
    override fun executeTests() {
        addAgentParameter(this, project)
        super.executeTests()
    }

    /**
     * Getter annotations register the options as task inputs, and Optional permits null values.
     */
    @get:Optional
    @get:Input
    override var debugOptions: Iterable<Any>? by profileOptions::debugOptions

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

    /**
     * These calls only forward to the shared ProfileOptionsImpl.
     */
    override fun addAgentParameter(javaForkOptions: JavaForkOptions, project: Project) =
            profileOptions.addAgentParameter(javaForkOptions, project)

    override fun setCallTreeMode(callTreeMode: String?) = profileOptions.setCallTreeMode(callTreeMode)

    override fun toAgentPathParameter(project: Project) =
            profileOptions.toAgentPathParameter(project)

    override fun createOfflineSessionConfig(project: Project): i =
            profileOptions.createOfflineSessionConfig(project)

    /**
     * The helpers take the task as an argument so the provider lambdas in init can call them. Each
     * safe-call chain yields null as soon as there is no suite or any step is missing.
     */
    private companion object {
        fun testClassesDirsOf(profile: TestProfile) = profile.findSuite()
            ?.sources
            ?.output
            ?.classesDirs

        fun classpathOf(profile: TestProfile) = profile.findSuite()
            ?.sources
            ?.runtimeClasspath
    }
}
