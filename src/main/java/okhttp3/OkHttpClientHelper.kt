package okhttp3

import javassist.CtClass
import javassist.CtConstructor

object OkHttpClientHelper {
    /**
     * Inserts the APM interceptor at the start of the first constructor
     * of the given class that takes parameters.
     */
    fun injectInterceptor(ctClass: CtClass) {
        // The source is compiled by Javassist, so $1 means the constructor's first parameter; it
        // must accept addInterceptor, or the insertion fails.
        getBuilderConstructor(ctClass)?.insertBefore(
            "\$1.addInterceptor(new com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor());"
        )
    }

    /**
     * Returns the first constructor that accepts a parameter.
     */
    private fun getBuilderConstructor(ctClass: CtClass): CtConstructor? {
        // Order follows Javassist's constructor list; with no parameterized constructor nothing is
        // injected.
        return ctClass.constructors.firstOrNull { constructor ->
            !constructor.parameterTypes.isNullOrEmpty()
        }
    }
}
