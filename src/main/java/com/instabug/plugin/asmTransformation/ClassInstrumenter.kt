package com.instabug.plugin.asmTransformation

import java.net.URL
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter

/**
 * The ClassInstrumenter class is responsible for instrumenting Java classes to intercept bytecode instructions,
 * allowing for the addition, modification, or interception of methods within classes.
 *
 * This class utilizes ASM (Java Bytecode Manipulation Framework) to manipulate Java class files by reading,
 * visiting, modifying, and writing bytecode instructions.
 *
 * @property runtimeClasspath A list of URLs representing the runtime classpath to be used when loading and instrumenting classes.
 */
class ClassInstrumenter(private val runtimeClasspath: List<URL>) {

    /**
     * This loader is built once per instrumenter and reused for every class it processes.
     */
    private val cl = URLClassLoader(runtimeClasspath.toTypedArray())

    fun instrument(input: ByteArray): ByteArray {
        val cr = ClassReader(input)

        // With COMPUTE_FRAMES, the writer calls getCommonSuperClass, which loads classes through
        // getClassLoader. Returning the runtime classpath loader lets project and library types
        // resolve there instead of only through the plugin's own loader.
        val cw = object : ClassWriter(ClassWriter.COMPUTE_FRAMES or ClassWriter.COMPUTE_MAXS) {
            override fun getClassLoader(): ClassLoader {
                return cl
            }
        }
        val cv: ClassVisitor = InstrumentationVisitor(cw)
        // SKIP_FRAMES drops the original stack map frames, because COMPUTE_FRAMES rebuilds them
        // all after the call is rewritten.
        cr.accept(cv, ClassReader.SKIP_FRAMES)
        return cw.toByteArray()
    }

    /**
     * Closes the loader, which releases the classpath jars it opened. Called once all classes
     * are instrumented.
     */
    fun close() = cl.close()

}
