package com.instabug.plugin.asmTransformation

import com.instabug.plugin.logging.InstabugPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

/**
 * The InstrumentationVisitor class extends ASM's ClassVisitor and is used to visit and transform methods within a class.
 *
 * This class is responsible for intercepting certain bytecode instructions within methods, specifically targeting
 * the 'java/net/URL' class and its 'openConnection' method.
 *
 * @param classVisitor The underlying ClassVisitor delegate.
 */
class InstrumentationVisitor(classVisitor: ClassVisitor) : ClassVisitor(ASM_VERSION, classVisitor) {

    companion object {
        private const val ASM_VERSION = Opcodes.ASM7
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Every method of every visited class is wrapped, so the openConnection check runs on all
        // call sites.
        return OpenConnectionMethodVisitor(ASM_VERSION, methodVisitor, access, name, descriptor)
    }

    private inner class OpenConnectionMethodVisitor(
        api: Int,
        methodVisitor: MethodVisitor,
        access: Int,
        name: String,
        descriptor: String
    ) : AdviceAdapter(api, methodVisitor, access, name, descriptor) {
        /**
         * Only an exact match on owner, name and descriptor is rewritten. The instance call takes
         * the URL receiver off the stack and returns a URLConnection. The replacing static call
         * takes that same URL as its one argument and returns the same type, so the stack stays
         * balanced without any extra instructions. Overloads with other descriptors, such as one
         * taking a Proxy, are passed through unchanged.
         */
        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            desc: String,
            itf: Boolean
        ) {
            // Check if the method instruction is calling openConnection from the java/net/URL class
            if (owner == "java/net/URL" &&
                name == "openConnection" &&
                desc == "()Ljava/net/URLConnection;"
            ) {
                /**
                 * Replace the call with a static call to
                 * com.instabug.apm.networkinterception.URLConnectionHandler.openConnection,
                 * which takes the URL left on the stack and returns the connection.
                 */
                super.visitMethodInsn(
                    INVOKESTATIC,
                    "com/instabug/apm/networkinterception/URLConnectionHandler",
                    "openConnection",
                    "(Ljava/net/URL;)Ljava/net/URLConnection;",
                    false
                )
                // This logs once per rewritten call site, not once per class.
                InstabugPluginLogger.instance?.log("HttpUrlConnection: Transformed class")

            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf)
            }
        }
    }
}
