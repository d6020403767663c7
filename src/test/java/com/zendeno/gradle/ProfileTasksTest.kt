/*
 * Builds a Gradle project in a JUnit temporary directory with the java and zendeno plugins applied
 * and installDir set under that directory. It then checks the exact agent parameter each task
 * produces, the contents of the offline session file and the errors raised for bad input.
 */
package com.zendeno.gradle

import java.io.File
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.api.tasks.JavaExec
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testing.base.TestingExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ProfileTasksTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy, so the project is built only when a test first touches it, after JUnit has injected
     * dir.
     */
    private val project by lazy {
        ProjectBuilder.builder().withProjectDir(dir).build().also {
            it.pluginManager.apply("java")
            it.pluginManager.apply("com.zendeno")
            it.extensions.getByType(ZendenoExtension::class.java).installDir = File(dir, "zendeno")
        }
    }
    private val extra by lazy { project.extensions.extraProperties }

    private fun setAgentpath(configure: SetAgentpathProperty.() -> Unit) =
        project.tasks.create("setAgentpath", SetAgentpathProperty::class.java) { it.configure() }

    @Test
    fun `SetAgentpathProperty stores the parameter, the agent for Linux on x86-64 or ARM64`() {
        val task = setAgentpath { propertyName = "agent"; port = 9000 }
        val arch = System.getProperty("os.arch")
        // Overrides os.arch so both Linux folders are covered on any machine. The expected .so
        // name still assumes a Linux host, and the saved value is restored afterwards.
        for ((osArch, folder) in mapOf("amd64" to "x64", "aarch64" to "arm64")) {
            System.setProperty("os.arch", osArch)
            task.setProperty()
            assertEquals("-agentpath:$dir/zendeno/bin/linux-$folder/libzendeno.so=port=9000", extra["agent"])
        }
        System.setProperty("os.arch", arch)
    }

    @Test
    fun `SetAgentpathProperty without propertyName fails and stores nothing`() {
        // A missing propertyName must fail before any extra property holding an -agentpath value
        // is stored.
        assertThrows<IllegalArgumentException> { setAgentpath { }.setProperty() }
        assertFalse(extra.properties.values.any { "$it".startsWith("-agentpath") })
    }

    @Test
    fun `TestProfile runs the test suite with the agent parameter`() {
        val task = project.tasks.create("testProfile", TestProfile::class.java) { it.nowait = true }
        val suite = project.extensions.getByType(TestingExtension::class.java).suites.getByName("test") as JvmTestSuite

        assertEquals(suite.sources.output.classesDirs.files, task.testClassesDirs.files)
        assertEquals(suite.sources.runtimeClasspath.files, task.classpath.files)
        // Whatever executeTests does, the parameter is already on jvmArgs. With nowait and the
        // default port, the part after the library is port=10001,nowait.
        runCatching { task.executeTests() } // ProjectBuilder cannot fork the test JVM
        assertEquals("port=10001,nowait", task.jvmArgs!!.single { it.startsWith("-agentpath:") }.substringAfter(".so="))
    }

    @Test
    fun `offline the session settings go to the config file the agent reads`() {
        val task = setAgentpath {
            offline = true
            sessionId = 7
            configFile = File("base")
            setCallTreeMode("Sampling")
            ignore = listOf("com.b.*", "com.c.*")
            snapshotFile = "run.snapshot"
            duration = "10s"
        }
        // Offline, the session file is written under build/zendeno and named after sessionId 7.
        val config = File(dir, "build/zendeno/session7.config")

        assertEquals("offline,id=7,config=$config", task.toAgentPathParameter(project).substringAfter(".so="))
        // The expected lines follow the write order: id, then base from configFile, then the
        // settings in the order they were set. Unset settings are absent, the ignore list is
        // comma-joined, and the relative snapshot path resolves against the project directory.
        assertEquals(listOf("id=7", "base=base", "callTreeMode=SAMPLING", "ignore=com.b.*,com.c.*",
            "snapshotFile=$dir/run.snapshot", "duration=10s"), config.readLines())
        assertThrows<IllegalArgumentException> { task.setCallTreeMode("bogus") }
    }

    @Test
    fun `addAgentParameter gives a JavaExec task the online config file and debugOptions`() {
        val run = project.tasks.create("run", JavaExec::class.java)
        setAgentpath { configFile = File("base"); debugOptions = listOf("verbose", 3) }.addAgentParameter(run, project)

        // Online, configFile goes straight to config= with the default session id 0, and
        // debugOptions follow as their string forms.
        assertEquals("port=10001,id=0,config=base,verbose,3", run.jvmArgs!!.single().substringAfter(".so="))
    }
}
