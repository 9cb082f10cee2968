/*
 * Decides whether a text matches a rule, ignoring case: it must contain the rule's keyword or, for
 * combo rules, every whitespace-separated word.
 */
package com.mivonix.sanciguo.model

class BlockRule(
    val id: Long,
    val content: String,
    val type: Int  // 0=单个关键词, 1=组合关键词
) {
    companion object {
        const val TYPE_KEYWORD = 0       // 单个关键词：包含即拦截
        const val TYPE_COMBO = 1         // 组合关键词：多词用空格分隔，全部包含才拦截
        /** 全应用模式标记，匹配所有包名 */
        const val ALL_PACKAGES = "__all_packages__"
    }

    /**
     * A blank rule or blank input never matches, and an unknown type returns false.
     */
    fun matches(content: String): Boolean {
        if (this.content.isBlank()) return false
        if (content.isBlank()) return false
        return when (type) {
            TYPE_KEYWORD -> content.contains(this.content, ignoreCase = true)
            TYPE_COMBO -> {
                // Runs of whitespace separate the words; leading and trailing ones are ignored.
                val keywords = this.content.trim().split(Regex("\\s+"))
                // Example: rule "red  car" splits into red and car, so "A Red Car" matches but
                // "red bike" does not.
                keywords.all { keyword ->
                    keyword.isNotBlank() && content.contains(keyword, ignoreCase = true)
                }
            }
            else -> false
        }
    }
}
