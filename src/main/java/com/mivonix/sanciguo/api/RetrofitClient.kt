/*
 * Builds one lazily created Retrofit instance whose ApiService is shared across the app. Responses
 * pass through three OkHttp application interceptors in reverse order of adding: the lambda first
 * cuts JSON bodies down to start at the first "{", then ResponseBodyInterceptor checks the result,
 * and HttpLoggingInterceptor sees the final response. The client, Gson, Retrofit and the service
 * are built in that order on the first read of apiService.
 */
package com.mivonix.sanciguo.api

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.GsonBuilder

import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Used only when the system property sanciguo.api.url is not set.
     */
    private const val BASE_URL = "https://api-server.example/"
    private const val TAG = "RetrofitClient"

    // 响应体拦截器
    private class ResponseBodyInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = chain.proceed(request)

            // Error responses and those without a body are passed on untouched.
            if (!response.isSuccessful || response.body == null) {
                Log.e(TAG, "请求失败: ${response.code} - ${response.message}")
                return response
            }

            // 检查响应体
            response.body?.let { body ->
                val contentType = body.contentType()
                if (contentType != null && contentType.toString().contains("json", ignoreCase = true)) {
                    try {
                        val source = body.source()
                        // Buffers the whole body and reads from a clone of that buffer, so the
                        // body is still unread for the interceptors and converter that follow.
                        source.request(Long.MAX_VALUE) // 缓存整个响应
                        val buffer = source.buffer.clone()
                        val rawResponse = buffer.readString(StandardCharsets.UTF_8)

                        Log.d(TAG, "原始响应 (${request.url}):\n$rawResponse")

                        // 验证JSON格式
                        if (rawResponse.isEmpty()) {
                            Log.e(TAG, "响应体为空")
                        } else if (!rawResponse.startsWith("{") && !rawResponse.startsWith("[")) {
                            Log.e(TAG, "响应体不是有效的JSON格式")
                        } else if (rawResponse.contains("\n") || rawResponse.contains("\r")) {
                            Log.w(TAG, "响应体包含换行符，可能导致解析问题")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "读取响应体异常", e)
                    }
                }
            }

            return response
        }
    }

    // 使用延迟初始化创建OkHttpClient
    private val okHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(ResponseBodyInterceptor())
            .addInterceptor { chain ->
                val response = chain.proceed(chain.request())

                val contentType = response.body?.contentType()?.toString()
                if (contentType?.contains("json", true) == true) {
                    try {
                        // string() consumes the original body, so a new body is built from the
                        // cleaned text; for example "  xx{"a":1}" trims to "xx{"a":1}", "{" is at
                        // index 2, giving {"a":1}.
                        val body = response.body?.string().orEmpty()
                        Log.d(TAG, "RAW: $body")

                        // 尝试修复 JSON 开头多余字符
                        val trimmedBody = body.trim()
                        val trimIndex = trimmedBody.indexOf("{")
                        val cleanedBody = if (trimIndex > 0) {
                            Log.d(TAG, "JSON START FIX: ${trimmedBody.substring(trimIndex)}")
                            trimmedBody.substring(trimIndex)
                        } else trimmedBody

                        // The rebuilt body is labelled as UTF-8 JSON whatever content type the
                        // server sent.
                        val contentTypeFixed = "application/json; charset=utf-8".toMediaTypeOrNull()
                        val newBody = cleanedBody.toResponseBody(contentTypeFixed)

                        response.newBuilder()
                            .body(newBody)
                            .build()
                    } catch (e: Exception) {
                        Log.e(TAG, "拦截器异常", e)
                        response
                    }
                } else response
            }
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // 创建Gson实例
    private val gson by lazy {
        GsonBuilder()
            .setLenient()
            .disableHtmlEscaping()
            .create()
    }

    // 使用延迟初始化创建Retrofit
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("sanciguo.api.url", BASE_URL))
            .client(okHttpClient)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(CustomJsonConverter.create(gson))  // 先添加自定义转换器
            .addConverterFactory(GsonConverterFactory.create(gson))  // 再添加标准处理
            .build()
    }

    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }

    /**
     * The property already compiles to getApiService() on the JVM, so this function is renamed to
     * apiService() to avoid a clashing signature.
     */
    @JvmName("apiService")
    fun getApiService(): ApiService = apiService
}
