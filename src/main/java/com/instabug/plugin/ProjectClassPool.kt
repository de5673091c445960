package com.instabug.plugin

import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import javassist.ClassPool

/**
 * Class pool that holds the system path and the class paths of all given
 * directory and jar inputs, so their classes can be looked up from it.
 **/
class ProjectClassPool(
    inputs: Collection<TransformInput>,
    referencedInputs: Collection<TransformInput>
) : ClassPool() {
    /**
     * The system path is appended first, so JDK classes are found before any project or referenced
     * class path entry.
     */
    init {
        appendSystemPath()

        // Referenced inputs are only added for lookup, after the inputs. Their classes can then be
        // resolved even though they are not among the inputs being transformed.
        (inputs + referencedInputs).forEach { transformInput ->
            transformInput.directoryInputs.forEach { directoryInput ->
                appendClassPath(directoryInput.file.absolutePath)
            }
            transformInput.jarInputs.forEach { jarInput ->
                // A removed jar no longer exists, so it has no classes to look up.
                if (jarInput.status != Status.REMOVED) appendClassPath(jarInput.file.absolutePath)
            }
        }
    }
}
