/*
 * Rewrites the compiled classes of an Android build, covering project, subproject and external
 * library inputs, as a Gradle transform. transform builds a class pool and a ClassInstrumenter
 * over the boot classpath plus every input, runs directory inputs and then jar inputs, and closes
 * the instrumenter when done. Each file goes through processFile. When network interception is on,
 * the OkHttpClient class gets an interceptor through Javassist, other classes that are not ignored
 * go through the instrumenter, and ignored ones are copied unchanged. When it is off, every file
 * is copied byte for byte. The instrumenter field is set once per transform call and shared by the
 * parallel workers.
 */
package com.instabug.plugin

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.instabug.plugin.asmTransformation.ClassInstrumenter
import com.instabug.plugin.logging.InstabugPluginLogger
import com.instabug.plugin.newextensions.ExtensionFacade

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.jar.JarFile

import javassist.ClassPool

import okhttp3.OkHttpClientHelper

/**
 * Takes the Android extension, which supplies the boot classpath, and the extension facade, which
 * supplies the network-interception switch read for every file.
 */
internal class Transformer(
    private val appExtension: AppExtension,
    private val instabugExtension: ExtensionFacade
) : Transform() {

    /**
     * Null until transform runs. It is replaced on each transform call and closed in that call's
     * finally block.
     */
    private var classInstrumenter: ClassInstrumenter? = null

    /**
     * Matched with matches, which needs the whole relative path to fit. For example
     * "androidx/test/runner/A.class" matches, so that class is copied unchanged. Only consulted
     * when network interception is on.
     */
    private val ignores = listOf(
        Regex("com/instabug/apm/networkinterception/.*"), // Ignore interception folder
        Regex("androidx/test/.*"),
    )

    companion object {
        // Appended to the slash-separated class path to form the exact entry name of OkHttpClient.
        val DOT_CLASS = ".class"
    }

    override fun getName() = "Instabug"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> =
        setOf(QualifiedContent.DefaultContentType.CLASSES)

    /**
     * Returning true lets Gradle hand over changedFiles for directories and a status for jars.
     * Only a REMOVED jar status changes what happens.
     */
    override fun isIncremental() = true

    /**
     * Classes in these scopes are consumed by the transform, so every file has to be written back
     * out, which is why files that are not instrumented are still copied.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES
    )

    override fun transform(transformInvocation: TransformInvocation) {
        InstabugPluginLogger.instance?.log("Start transformation")
        // The pool and the instrumenter are built before any file is read, because processFile and
        // processClassStream depend on both.
        val classPool = createClassPool(transformInvocation)
        classInstrumenter = ClassInstrumenter(buildRuntimeClasspath(transformInvocation))
        InstabugPluginLogger.instance?.log("Network interception enabled = ${instabugExtension.isAPMNetworkEnabled}")

        // The finally block closes the instrumenter even when a file fails and the exception
        // propagates.
        try {
            transformDirectoryInput(classPool, transformInvocation)
            transformJarInput(classPool, transformInvocation)
        } finally {
            classInstrumenter?.close()
        }
    }

    private fun transformDirectoryInput(
        classPool: ClassPool, transformInvocation: TransformInvocation
    ) {
        // Inputs and their directories are handled on parallel streams, so the class pool and the
        // instrumenter are used from several threads at once.
        transformInvocation.inputs.parallelStream().forEach { transformInput ->
            transformInput.directoryInputs.parallelStream().forEach { directoryInput ->
                InstabugPluginLogger.instance?.log("transformDirectoryInput ${directoryInput.name}")
                // The location is keyed by the input's name, types and scopes. The same input
                // therefore maps to the same folder on each run, which lets incremental runs
                // update it in place.
                val outputDir = transformInvocation.outputProvider.getContentLocation(
                    directoryInput.name,
                    directoryInput.contentTypes,
                    directoryInput.scopes,
                    Format.DIRECTORY
                )

                if (transformInvocation.isIncremental) {
                    InstabugPluginLogger.instance?.log("Incremental transformation")
                    directoryInput.changedFiles.forEach { (modifiedFile, modificationStatus) ->
                        when (modificationStatus) {
                            Status.ADDED, Status.CHANGED -> {
                                InstabugPluginLogger.instance?.log("Added/changed: $modifiedFile")
                                // For example, root /b/classes and file /b/classes/com/a/B.class
                                // give "com/a/B.class". This is the form the ignore patterns and
                                // the OkHttpClient name are compared against.
                                val normalizedFileName =
                                    normalizedRelativeFilePath(directoryInput.file, modifiedFile)
                                val destFile = File(outputDir, normalizedFileName)
                                // An added file can sit in a folder the output does not have yet.
                                ensureDirectoryExists(destFile.parentFile)

                                FileInputStream(modifiedFile).use { inputStream ->
                                    FileOutputStream(destFile).use { outputStream ->
                                        processFile(
                                            classPool,
                                            normalizedFileName,
                                            inputStream,
                                            outputStream
                                        )
                                    }
                                }
                            }

                            Status.REMOVED -> {
                                InstabugPluginLogger.instance?.log("Removed: $modifiedFile")
                                val relativeFile =
                                    normalizedRelativeFilePath(directoryInput.file, modifiedFile)
                                val destFile = File(outputDir, relativeFile)
                                // A removed entry can be a whole folder, which needs a recursive
                                // delete.
                                if (destFile.isDirectory) {
                                    destFile.deleteRecursively()
                                } else {
                                    destFile.delete()
                                }
                            }

                            Status.NOTCHANGED, null -> {
                                InstabugPluginLogger.instance?.log("Not changed: $modifiedFile")
                                // Returns from the lambda only, moving on to the next changed
                                // file.
                                return@forEach
                            }
                        }
                    }
                } else {
                    InstabugPluginLogger.instance?.log("Non incremental transformation")
                    // The output folder is created and then deleted, so the run begins with no
                    // output left from before. Parent folders are created again for each file
                    // below.
                    ensureDirectoryExists(outputDir)
                    if (outputDir.isDirectory) {
                        outputDir.deleteRecursively()
                    } else {
                        outputDir.delete()
                    }

                    // walk goes top-down and includes the root itself. Folders are skipped, and
                    // only regular files are copied or instrumented.
                    directoryInput.file.walk().forEach { file ->
                        if (!file.isDirectory) {
                            InstabugPluginLogger.instance?.log("Processing file ${file.path}")
                            val relativeFile =
                                normalizedRelativeFilePath(directoryInput.file, file)
                            val destFile = File(outputDir, relativeFile)
                            ensureDirectoryExists(destFile.parentFile)

                            file.inputStream().use { inputStream ->
                                destFile.outputStream().use { outputStream ->
                                    processFile(
                                        classPool, relativeFile, inputStream, outputStream
                                    )
                                }
                            }
                            // Ends this file's lambda only; the walk continues.
                            return@forEach
                        }
                    }
                }
            }
        }
    }

    private fun transformJarInput(
        classPool: ProjectClassPool, transformInvocation: TransformInvocation
    ) {
        transformInvocation.inputs.parallelStream().forEach { transformInput ->
            transformInput.jarInputs.forEach { jarInput ->
                InstabugPluginLogger.instance?.log("transformJarInput ${jarInput.name}")
                // Jars are unpacked into a DIRECTORY-format location, so their classes come out as
                // loose files rather than as a jar.
                val outDir = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.DIRECTORY
                )
                // A removed jar no longer exists; its output from the last run is deleted so its
                // classes do not stay in the build.
                if (jarInput.status == Status.REMOVED) {
                    outDir.deleteRecursively()
                    return@forEach
                }

                // Every jar that was not removed, whether added, changed or unchanged, is unpacked
                // and processed again in full.
                JarFile(jarInput.file).use { inJar ->
                    var count = 0
                    inJar.entries().asSequence().forEach { entry ->
                        val outFile = File(outDir, entry.name)
                        // Canonical resolution turns a name such as "../../x.class" into a path
                        // above outDir. Such an entry fails the build instead of being written
                        // there.
                        if (!isInsideDirectory(outDir, outFile)) {
                            throw IOException("Jar entry ${entry.name} resolves outside of ${outDir.path}")
                        }

                        when (entry.isDirectory) {
                            true -> return@forEach
                            false -> {
                                ensureDirectoryExists(outFile.parentFile)
                                inJar.getInputStream(entry).use { inputStream ->
                                    FileOutputStream(outFile).use { outputStream ->
                                        processFile(classPool, entry.name, inputStream, outputStream)
                                    }
                                }
                                // Counts only file entries; folder entries return early.
                                count++
                            }
                        }
                    }
                    InstabugPluginLogger.instance?.log("transformJarInputprocessed $count entries")
                }
            }
        }
    }

    private fun processFile(
        classPool: ClassPool,
        inputFile: String,
        inputStream: InputStream,
        outputStream: OutputStream
    ) {
        // The switch decides per file whether anything is rewritten. With it off, no class is
        // instrumented at all.
        if (instabugExtension.isAPMNetworkEnabled) {
            // Exact path comparison, so only the class at okhttp3/OkHttpClient.class in some input
            // is injected.
            if (inputFile == "okhttp3/OkHttpClient$DOT_CLASS") {
                // makeClass parses the stream into a CtClass in the shared pool. toBytecode then
                // gives the rewritten bytes.
                val ctClass = classPool.makeClass(inputStream)
                OkHttpClientHelper.injectInterceptor(ctClass)
                outputStream.write(ctClass.toBytecode())
                InstabugPluginLogger.instance?.log("OkHttpClient transformed")
            } else {
                // Ignored paths are still written out so the classes stay in the build.
                val ignored = ignores.any { it.matches(inputFile) }
                if (!ignored) {
                    processClassStream(inputStream, outputStream)
                } else {
                    outputStream.write(inputStream.readAllBytes())
                }
                inputStream.close()
                outputStream.flush()
                outputStream.close()
            }
        } else {
            // Copies resources and classes alike when interception is off.
            outputStream.write(inputStream.readAllBytes())
            inputStream.close()
            outputStream.flush()
            outputStream.close()
        }
    }

    /**
     * Any Exception or Error from the instrumenter falls back to the original bytes, so a class it
     * cannot handle is still written, unchanged.
     */
    private fun processClassStream(inputStream: InputStream, outputStream: OutputStream) {
        val classBytes = inputStream.readAllBytes()
        val bytesToWrite = try { classInstrumenter?.instrument(classBytes)
        } catch (e: Exception) {
            classBytes
        } catch (e: Error) {
            classBytes
        }
        outputStream.write(bytesToWrite)
    }

    /**
     * Makes sure the directory exists [dir] and is writable, otherwise throws an exception.
     */
    private fun ensureDirectoryExists(dir: File) {
        // An existing but unwritable folder makes mkdirs return false, so it throws. A missing
        // folder is created together with its parents.
        if (!dir.isDirectory || !dir.canWrite()) {
            if (!dir.mkdirs()) {
                throw IOException("Can't write or create ${dir.path}")
            }
        }
    }

    private fun createClassPool(
        transformInvocation: TransformInvocation
    ): ProjectClassPool {
        // Gets both the transformed inputs and the read-only referenced inputs.
        return ProjectClassPool(
            transformInvocation.inputs, transformInvocation.referencedInputs
        )
    }

    private fun buildRuntimeClasspath(transformInvocation: TransformInvocation): List<URL> {
        // Referenced inputs are only read, not rewritten, but they are included so the
        // instrumenter sees those classes too.
        val allTransformInputs = transformInvocation.inputs + transformInvocation.referencedInputs

        val allJarsAndDirs = allTransformInputs.map { transformInput ->
            (transformInput.directoryInputs + transformInput.jarInputs).map { it.file }
        }

        // Order: boot classpath first, then each input's directories, then its jars.
        val allClassesAtRuntime = appExtension.bootClasspath + allJarsAndDirs.flatten()

        return allClassesAtRuntime.map { file -> file.toURI().toURL() }
    }

    /**
     * @return true if [file] resolves to a location inside [dir]
     */
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        // Canonical paths resolve ".." and symlinks. Path.startsWith compares whole name elements,
        // so /out/abc is not counted as inside /out/ab.
        val base = dir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target.startsWith(base)
    }

    /**
     * @return normalized path with `/` separators the file relative to [parent]
     */
    private fun normalizedRelativeFilePath(parent: File, file: File): String {
        // Climbs from the file up to parent, collecting names. Expects the file to lie under
        // parent, written with the same path prefix.
        val elements = mutableListOf<String>()
        var child = file
        while (child != parent) {
            elements.add(child.name)
            child = child.parentFile
        }
        // For example, parent /in and file /in/com/a/B.class collect [B.class, a, com], which
        // reversed gives "com/a/B.class".
        return elements.asReversed().joinToString("/")
    }
}
