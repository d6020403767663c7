package com.zendeno.gradle.example

import com.zendeno.gradle.SetAgentpathProperty
import com.zendeno.gradle.TestProfile
import com.zendeno.gradle.ZendenoExtension
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import org.gradle.api.internal.classpath.UnknownModuleException
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does a build script's part: applies the plugin by its id, sets options and runs both tasks.
 */
fun main() {
    val project = ProjectBuilder.builder().withProjectDir(createTempDirectory().toFile()).build()
    project.pluginManager.apply("java")
    project.pluginManager.apply("com.zendeno")
    project.extensions.getByType(ZendenoExtension::class.java).installDir = File("/opt/zendeno")

    project.tasks.create("setAgentpath", SetAgentpathProperty::class.java) {
        it.propertyName = "profilerAgent"
        it.offline = true
        it.sessionId = 42
        it.setCallTreeMode("sampling")
        it.profile = listOf("com.example.*")
    }.setProperty()
    println("profilerAgent = " + project.extensions.extraProperties["profilerAgent"])

    val testProfile = project.tasks.create("testProfile", TestProfile::class.java) {
        it.port = 9000
        it.nowait = true
    }
    try {
        testProfile.executeTests()
    } catch (e: UnknownModuleException) {
        // ProjectBuilder cannot fork the test JVM; the agent parameter is already on its arguments.
    }
    println("test JVM: " + testProfile.jvmArgs!!.single { it.startsWith("-agentpath:") })
    exitProcess(0) // Gradle's services leave a thread running that would keep this JVM alive
}
