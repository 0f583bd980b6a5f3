package com.gallanor.danalockde

import com.gallanor.stubs.server.StubServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric, with the server replacement (stubs/server) running on this machine: it starts once per
 * JVM, before any sandbox loads the app, and its URLs and certificate become the system properties that
 * the app's host constants read. Its classes stay outside the sandboxes, so tests and app share one server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.gallanor.stubs.server")
            // the server's hooks hand out Gson values: one Gson for both sides
            .doNotAcquirePackage("com.google.gson")
            // Robolectric's sandbox cache compares classes, not packages: this keeps these sandboxes apart
            // from plain Robolectric tests, which load a server of their own
            .doNotAcquireClass("com.gallanor.stubs.server.StubServer")
            .build()

    companion object {
        val server: StubServer = StubServer.start(0, 0).also { it.applySystemProperties() }
    }
}
