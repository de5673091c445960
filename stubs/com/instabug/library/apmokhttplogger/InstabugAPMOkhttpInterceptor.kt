// Stand-in for the app-side SDK interceptor that the transform adds to OkHttpClient; it only passes
// each request on down the chain.
package com.instabug.library.apmokhttplogger

import okhttp3.Interceptor
import okhttp3.Response

class InstabugAPMOkhttpInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
