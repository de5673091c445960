/*
 * Runs the plugin's registered bytecode transform over temporary class folders and jars and
 * inspects the output. It checks that URL.openConnection call sites are sent to
 * URLConnectionHandler and that OkHttp's client gets the interceptor. It also checks that other
 * files are copied byte for byte, that incremental runs touch only reported changes, and that a
 * jar entry escaping its folder fails the run. Each case gets a fresh project from pluginProject,
 * fresh inputs from appClasses or jarHolding, and a new output root unless an earlier one is
 * passed back in. callsNamedOpenConnection reads the rewritten bytecode with ASM.
 */
package com.instabug.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.example.app.NetworkCall
import com.instabug.plugin.extensions.InstabugExtension
import com.instabug.plugin.newextensions.NewInstabugExtension
import okhttp3.OkHttpClient
import org.gradle.api.Project
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintStream
import java.net.URLClassLoader
import java.net.URLConnection
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class TransformerTest {

    /**
     * This is the folder the test classes were loaded from. appClasses and jarHolding copy
     * compiled classes out of it, and it goes on the class path when OkHttp's output is loaded.
     */
    private val testClasses = locationOf(NetworkCall::class.java)
    private val appClass = "com/example/app/NetworkCall.class"
    /**
     * This class is expected to be copied unchanged, and the incremental test uses it as its
     * NOTCHANGED file.
     */
    private val handlerClass = "com/instabug/apm/networkinterception/URLConnectionHandler.class"
    /**
     * The OkHttp jar itself is fed in as a library input, and its copy under the output root is
     * what the class loader below reads.
     */
    private val okhttpJar = locationOf(OkHttpClient::class.java)
    /**
     * This uses the internal owner form that callsNamedOpenConnection returns: slashes in the
     * owner, joined to the method name by a dot.
     */
    private val handlerCall = "com/instabug/apm/networkinterception/URLConnectionHandler.openConnection"

    @Test
    fun rewritesCallSitesInjectsTheInterceptorAndCopiesTheRest() {
        val appDir = appClasses()
        val out = transform(pluginProject(), listOf(directoryInput("app", appDir), jarInput(okhttpJar)))

        val app = File(out, "app/$appClass").readBytes()
        // Exactly one openConnection call remains and its owner is the handler, so the URL call
        // was replaced rather than kept alongside it.
        assertEquals(listOf(handlerCall), callsNamedOpenConnection(app))
        // A child of the test loader lets the rewritten class resolve URLConnectionHandler from
        // the test class path. A null name makes defineClass take the name from the bytes.
        val loader = object : ClassLoader(javaClass.classLoader) {
            val networkCall = defineClass(null, app, 0, app.size)
        }
        // Invoking open shows the rewritten method loads, runs and still returns a connection.
        // openConnection on an http URL does not connect, so nothing has to listen on 127.0.0.1.
        val connection = loader.networkCall.getMethod("open", String::class.java)
            .invoke(loader.networkCall.getConstructor().newInstance(), "http://127.0.0.1/")
        assertTrue(connection is URLConnection)

        // Files without a call site must come out byte-identical at the same relative path, under
        // the input's name.
        assertArrayEquals(File(appDir, handlerClass).readBytes(), File(out, "app/$handlerClass").readBytes())
        assertEquals("base_url=http://127.0.0.1/", File(out, "app/assets/settings.txt").readText())

        // The output keeps the input jar's file name because runTransform's getContentLocation
        // maps each input name to out/<name>.
        val okhttpOut = File(out, okhttpJar.name)
        val classpath = listOf(okhttpOut, locationOf(okio.Buffer::class.java), locationOf(Unit::class.java), testClasses)
        // Using the platform loader as parent keeps the test's own OkHttp classes out, so the
        // client really comes from the transformed jar. Okio, the Kotlin standard library and the
        // test class folder are added beside it.
        URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader()).use {
            // A client built with the no-argument constructor has no interceptors of its own, so
            // the single entry must come from the transform.
            val client = it.loadClass("okhttp3.OkHttpClient").getConstructor().newInstance()
            val interceptors = client.javaClass.getMethod("interceptors").invoke(client) as List<*>
            assertEquals(listOf("com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor"),
                interceptors.map { interceptor -> interceptor!!.javaClass.name })
        }
    }

    @Test
    fun networkInterceptionOffInEitherBlockCopiesEverythingAndTheNewBlockWins() {
        val appDir = appClasses()
        // Interception is switched off once in each block. In both cases every output file must
        // equal its input.
        val offInNewBlock = pluginProject { newBlock, _ -> newBlock.apm { it.networkEnabled = false } }
        val offInOldBlock = pluginProject { _, oldBlock -> oldBlock.APM { it.networkInterceptingEnabled(false) } }
        for (project in listOf(offInNewBlock, offInOldBlock)) {
            val out = transform(project, listOf(directoryInput("app", appDir)))
            // Walking the whole input tree includes the class with the URL call, so any rewrite
            // would fail the comparison.
            appDir.walk().filter { it.isFile }.forEach { file ->
                assertArrayEquals(file.readBytes(), File(out, "app/" + file.relativeTo(appDir).path).readBytes())
            }
        }

        // The new block is set here only to turn on debug output, yet the old block's off switch
        // is expected to be ignored and the call site rewritten.
        val newBlockWins = pluginProject { newBlock, oldBlock ->
            newBlock.apm { it.debugEnabled = true }
            oldBlock.APM { it.networkInterceptingEnabled(false) }
        }
        val out = transform(newBlockWins, listOf(directoryInput("app", appDir)))
        assertEquals(listOf(handlerCall), callsNamedOpenConnection(File(out, "app/$appClass").readBytes()))
    }

    @Test
    fun incrementalRunWritesAddedAndChangedFilesAndDeletesRemovedOnes() {
        val project = pluginProject()
        val appDir = appClasses()
        val outRoot = transform(project, listOf(directoryInput("app", appDir)))
        val notChangedOut = File(outRoot, "app/$handlerClass")
        // Marking one output lets the final check show that the incremental run left a NOTCHANGED
        // file's output alone instead of rewriting it.
        notChangedOut.writeText("output of the last run")

        val added = File(appDir, "com/example/feature/Added.class")
        added.parentFile.mkdirs()
        // The added class is a copy of the app class, so it also has a call site to rewrite.
        File(appDir, appClass).copyTo(added)
        val removed = File(appDir, "assets/settings.txt")
        // The file is deleted from the input before the run, so only the change map can tell the
        // transform to drop its output.
        removed.delete()
        val changes = mapOf(
            added to Status.ADDED,
            File(appDir, appClass) to Status.CHANGED,
            removed to Status.REMOVED,
            File(appDir, handlerClass) to Status.NOTCHANGED
        )
        // The second run reuses the same project and output root, now with the incremental flag
        // and the change map.
        transform(project, listOf(directoryInput("app", appDir, changes)), outRoot, incremental = true)

        for (path in listOf(appClass, "com/example/feature/Added.class")) {
            assertEquals(listOf(handlerCall), callsNamedOpenConnection(File(outRoot, "app/$path").readBytes()))
        }
        assertFalse(File(outRoot, "app/assets/settings.txt").exists())
        assertEquals("output of the last run", notChangedOut.readText())
    }

    @Test
    fun jarIsClosedAfterTheRunAndARemovedJarLosesItsOutput() {
        val jar = jarHolding(appClass)
        val project = pluginProject()
        val outRoot = transform(project, listOf(jarInput(jar)))
        assertTrue(File(outRoot, "${jar.name}/$appClass").isFile)
        // Symbolic links under /proc/self/fd name the files this JVM holds open, so this check
        // needs Linux. Entries whose link cannot be read are dropped.
        val openFiles = File("/proc/self/fd").listFiles()!!.mapNotNull {
            runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull()
        }
        // Comparing canonical paths keeps a temp folder reached through a link from giving a false
        // pass.
        assertFalse(openFiles.contains(jar.canonicalFile.toPath()))

        jar.delete()
        // A REMOVED jar no longer exists on disk, and its whole output folder out/<jar name> must
        // go.
        transform(project, listOf(jarInput(jar, Status.REMOVED)), outRoot, incremental = true)
        assertFalse(File(outRoot, jar.name).exists())
    }

    @Test
    fun jarEntryOutsideTheOutputFolderFailsAndWritesNothing() {
        // Extracted as named, this entry would land at outRoot/<jar name>/../evil.class, that is
        // outRoot/evil.class, outside the jar's own output folder.
        val jar = jarHolding("../evil.class")
        val outRoot = Files.createTempDirectory("out").toFile()

        assertThrows(IOException::class.java) {
            transform(pluginProject(), listOf(jarInput(jar)), outRoot)
        }
        // The file the entry would have produced is absent, so the run failed before writing it.
        assertFalse(File(outRoot, "evil.class").exists())
    }

    @Test
    fun debugSettingTurnsTheLogLinesOnAndOff() {
        // Captures everything printed during one transform. The finally block restores System.out
        // even if the run throws, so later output is not swallowed.
        val printed = { project: Project ->
            val buffer = ByteArrayOutputStream()
            val stdout = System.out
            System.setOut(PrintStream(buffer, true))
            try {
                transform(project, listOf(directoryInput("app", appClasses())))
            } finally {
                System.setOut(stdout)
            }
            buffer.toString()
        }

        val debugOn = printed(pluginProject { newBlock, _ -> newBlock.apm { it.debugEnabled = true } })
        assertTrue(debugOn.contains("InstabugPlugin:  Start transformation"))
        assertTrue(debugOn.contains("InstabugPlugin:  HttpUrlConnection: Transformed class"))
        // With default settings, no line carrying the plugin's prefix may appear at all.
        assertFalse(printed(pluginProject()).contains("InstabugPlugin:"))
    }

    /**
     * Applies the plugin to a fresh app project and hands both extensions to configure before any
     * transform runs. The default lambda leaves both untouched.
     */
    private fun pluginProject(
        configure: (NewInstabugExtension, InstabugExtension) -> Unit = { _, _ -> }
    ): Project {
        val project = androidProject()
        project.pluginManager.apply("com.instabug.plugin")
        configure(
            project.extensions.getByType(NewInstabugExtension::class.java),
            project.extensions.getByType(InstabugExtension::class.java)
        )
        return project
    }

    /** An app's class folder: a class with a URL call site, an ignored class and a resource. */
    private fun appClasses(): File {
        // A new folder on each call lets a case add or delete files without affecting other cases.
        val dir = Files.createTempDirectory("app").toFile()
        for (path in listOf(appClass, handlerClass)) {
            // Class files keep their relative paths, so their package folders carry over.
            File(testClasses, path).copyTo(File(dir, path))
        }
        File(dir, "assets/settings.txt").apply { parentFile.mkdirs() }.writeText("base_url=http://127.0.0.1/")
        return dir
    }

    /** A new jar with one entry, [entryName], that holds the app class's bytes. */
    private fun jarHolding(entryName: String): File {
        val jar = Files.createTempFile("library", ".jar").toFile()
        JarOutputStream(jar.outputStream()).use {
            it.putNextEntry(JarEntry(entryName))
            // The content is always the app class, whatever the entry name. That is enough for the
            // traversal case, which only checks that nothing gets written.
            it.write(File(testClasses, appClass).readBytes())
        }
        return jar
    }

    /** Runs the plugin's transform into [out] and returns it. */
    private fun transform(
        project: Project,
        inputs: List<QualifiedContent>,
        out: File = Files.createTempDirectory("out").toFile(),
        incremental: Boolean = false
    ): File {
        project.runTransform(inputs, out, incremental)
        return out
    }

    /** Owner and name of every method call named openConnection in the class. */
    private fun callsNamedOpenConnection(classBytes: ByteArray): List<String> {
        val calls = mutableListOf<String>()
        // Flags 0 reads every method body. The method visitor has no delegate, so every
        // instruction except method calls is ignored.
        ClassReader(classBytes).accept(object : ClassVisitor(Opcodes.ASM9) {
            override fun visitMethod(
                access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?
            ) = object : MethodVisitor(Opcodes.ASM9) {
                override fun visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, itf: Boolean) {
                    // Matching on the name alone, for any owner or descriptor, also catches a
                    // leftover URL.openConnection. That is what lets the tests assert the handler
                    // call is the only one.
                    if (name == "openConnection") calls.add("$owner.$name")
                }
            }
        }, 0)
        return calls
    }
}
