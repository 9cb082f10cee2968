/*
 * Turns Retrofit response bodies into the requested type with Gson after stripping text around the
 * JSON. convert reads the body as a string, removes a BOM and anything before the first "{" or
 * after the last "}", then parses. If that fails, it escapes raw control characters, may append a
 * closing brace and parses once more. A second failure becomes an IOException.
 */
package com.mivonix.sanciguo.api

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.IOException
import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

class CustomJsonConverter(private val gson: Gson) : Converter.Factory() {

    companion object {
        private const val TAG = "CustomJsonConverter"

        fun create(gson: Gson): CustomJsonConverter {
            return CustomJsonConverter(gson)
        }
    }

    /**
     * Returns a converter for every type, so Retrofit uses this factory for any response it is
     * asked about ahead of factories added later.
     */
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        return ResponseBodyConverter<Any>(gson, type)
    }

    private class ResponseBodyConverter<T>(
        private val gson: Gson,
        private val type: Type
    ) : Converter<ResponseBody, T> {

        override fun convert(value: ResponseBody): T {
            // string() reads the whole body into memory and closes it, so the body cannot be read
            // a second time.
            val response = value.string()
            Log.d(TAG, "原始响应: $response")

            // 清理响应数据
            val cleanedResponse = cleanResponse(response)
            Log.d(TAG, "清理后的响应: $cleanedResponse")

            return try {
                // 尝试使用Gson解析
                gson.fromJson(cleanedResponse, type)
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "JSON解析错误: ${e.message}")

                // 尝试更宽松的解析
                val fixedJson = fixJsonSyntax(cleanedResponse)
                Log.d(TAG, "尝试修复后的JSON: $fixedJson")

                try {
                    gson.fromJson(fixedJson, type)
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "修复后仍解析失败: ${e.message}")
                    throw IOException("无法解析服务器响应: ${e.message}")
                }
            }
        }

        private fun cleanResponse(response: String): String {
            var cleaned = response.trim()

            // 移除BOM标记
            if (cleaned.startsWith("\uFEFF")) {
                cleaned = cleaned.substring(1)
            }

            // 查找JSON开始位置
            val jsonStart = cleaned.indexOf("{")
            // For example, "ok{"a":1}end" has "{" at index 2 and becomes {"a":1}end; below, the
            // last "}" is at 6 of 10 characters, leaving {"a":1}.
            if (jsonStart > 0) {
                cleaned = cleaned.substring(jsonStart)
            }

            // 查找JSON结束位置
            val jsonEnd = cleaned.lastIndexOf("}")
            if (jsonEnd >= 0 && jsonEnd < cleaned.length - 1) {
                cleaned = cleaned.substring(0, jsonEnd + 1)
            }

            return cleaned
        }

        private fun fixJsonSyntax(json: String): String {
            return json
                // 转义可能导致问题的特殊字符
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
                // 补全可能缺失的结尾大括号
                .let { if (!it.endsWith("}") && it.contains("{")) "$it}" else it }
        }
    }
}
