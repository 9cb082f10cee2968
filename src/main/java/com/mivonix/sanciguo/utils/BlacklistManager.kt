/*
 * Stores three item lists as Gson JSON in the blacklist_db preferences: user keywords, user combos
 * and hidden server keywords; the on/off switch sits in app_settings. nextId makes ids unique and
 * increasing across all three lists, so sorting by id gives insertion order, and that order
 * decides which FREE_LIMIT user items stay active for non-VIP users. userLists recomputes isActive
 * on each read instead of trusting the stored flag, and updateActivationStatus and
 * cleanupExcessKeywords write it back. Missing or unparsable JSON loads as an empty list.
 */
package com.mivonix.sanciguo.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivonix.sanciguo.model.BlacklistItem

/**
 * 黑名单存储：用户的两张表（关键词/网址、组合词）和服务器下发的隐藏关键词表，
 * 以 Gson JSON 列表保存在 SharedPreferences 中。
 * 隐藏关键词类型：0 内容屏蔽单词，1 内容屏蔽组合，2 防卸载单词，3 防卸载组合。
 * 非VIP用户最多 [FREE_LIMIT] 个生效的关键词（两张用户表合计，按添加先后）。
 */
class BlacklistManager(context: Context) {

    /**
     * Keeping only the application context means an instance never holds on to an activity.
     */
    private val appContext = context.applicationContext

    /** 黑名单功能总开关，与接收器和 ServiceCheckJobService 读写的是同一个值 */
    fun isEnabled(): Boolean =
        appContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        appContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Removes content-blocking hidden keywords of both single and combo types and leaves
     * uninstall-protection ones.
     */
    fun removeAllHiddenContentKeywords() = removeHidden(setOf(0, 1))

    /**
     * Removes uninstall-protection hidden keywords, types 2 and 3, and leaves content-blocking
     * ones.
     */
    fun removeAllHiddenUninstallKeywords() = removeHidden(setOf(2, 3))

    private fun removeHidden(types: Set<Int>) {
        save(appContext, KEY_HIDDEN, load(appContext, KEY_HIDDEN).filter { it.type !in types })
    }

    companion object {
        /** 非VIP用户可用的关键词数量 */
        const val FREE_LIMIT = 3

        private const val PREFS = "blacklist_db"
        private const val KEY_KEYWORDS = "blacklist"
        private const val KEY_COMBOS = "combo_blacklist"
        private const val KEY_HIDDEN = "hidden_keywords"
        private const val SETTINGS_PREFS = "app_settings"
        private const val KEY_ENABLED = "blacklist_enabled"

        private val gson = Gson()
        /**
         * TypeToken keeps the generic element type, so Gson builds BlacklistItem objects rather
         * than maps.
         */
        private val listType = object : TypeToken<List<BlacklistItem>>() {}.type

        private fun load(context: Context, key: String): MutableList<BlacklistItem> {
            val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
                ?: return mutableListOf()
            return try {
                // A RuntimeException, such as one from malformed JSON, yields an empty list, so
                // corrupted data reads as no items.
                gson.fromJson<List<BlacklistItem>>(json, listType).toMutableList()
            } catch (e: RuntimeException) {
                mutableListOf()
            }
        }

        private fun save(context: Context, key: String, items: List<BlacklistItem>) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key, gson.toJson(items)).apply()
        }

        /**
         * Any type other than 0 goes to the combo list.
         */
        private fun userKey(type: Int) = if (type == 0) KEY_KEYWORDS else KEY_COMBOS

        /** 两张用户表的全部条目，按添加先后（id 递增） */
        private fun allUserItems(context: Context) =
            (load(context, KEY_KEYWORDS) + load(context, KEY_COMBOS)).sortedBy { it.id }

        /** 新 id：当前时间，且大于已有的所有 id，保证唯一和先后顺序 */
        private fun nextId(context: Context): Long {
            val maxId = (allUserItems(context) + load(context, KEY_HIDDEN)).maxOfOrNull { it.id } ?: 0L
            // Example: at time 5000 with a max id of 7000 the new id is 7001; with a max id of
            // 3000 it is 5000.
            return maxOf(System.currentTimeMillis(), maxId + 1)
        }

        /** 两张用户表，isActive 按当前会员状态算出：VIP 全部生效，否则只有最早添加的 FREE_LIMIT 个 */
        internal fun userLists(context: Context): Pair<MutableList<BlacklistItem>, MutableList<BlacklistItem>> {
            val keywords = load(context, KEY_KEYWORDS)
            val combos = load(context, KEY_COMBOS)
            val vip = isUserVip(context)
            // The active ids are the FREE_LIMIT smallest across both lists. Example: keyword ids
            // 10 and 40 and combo ids 20, 30 and 50 make 10, 20 and 30 active, and 40 and 50
            // inactive.
            val activeIds = (keywords + combos).sortedBy { it.id }.take(FREE_LIMIT).map { it.id }.toSet()
            fun mark(items: List<BlacklistItem>) =
                items.map { it.copy(isActive = vip || it.id in activeIds) }.toMutableList()
            return mark(keywords) to mark(combos)
        }

        fun getBlacklist(context: Context): MutableList<BlacklistItem> = userLists(context).first

        fun getComboBlacklist(context: Context): MutableList<BlacklistItem> = userLists(context).second

        /** 隐藏关键词（服务器下发），供无障碍服务匹配 */
        fun getHiddenKeywords(context: Context): List<BlacklistItem> = load(context, KEY_HIDDEN)

        fun isUserVip(context: Context): Boolean = VipServiceManager.isVipMember(context)

        /**
         * All stored user items count, not only active ones, so a free user with 3 or more items
         * cannot add another.
         */
        fun canAddMoreBlacklistItems(context: Context): Boolean =
            isUserVip(context) || allUserItems(context).size < FREE_LIMIT

        /** 添加到用户表（type 0 关键词，1 组合词）；空、重复或超出免费数量时返回 false */
        fun addKeyword(context: Context, keyword: String, type: Int): Boolean {
            val content = keyword.trim()
            if (content.isEmpty() || !canAddMoreBlacklistItems(context)) return false
            val items = load(context, userKey(type))
            // Duplicates are checked case-insensitively and only within the target list, so the
            // same text may exist as both a keyword and a combo.
            if (items.any { it.content.equals(content, ignoreCase = true) }) return false
            // Inserting at index 0 keeps the stored list newest first; activation still follows id
            // order.
            items.add(0, BlacklistItem(id = nextId(context), content = content, type = type))
            save(context, userKey(type), items)
            return true
        }

        fun removeItem(context: Context, item: BlacklistItem) = remove(context, KEY_KEYWORDS, item)

        fun removeComboItem(context: Context, item: BlacklistItem) = remove(context, KEY_COMBOS, item)

        private fun remove(context: Context, key: String, item: BlacklistItem) {
            // Entries are matched by id, so a copy with a different isActive still removes the
            // stored entry.
            save(context, key, load(context, key).filter { it.id != item.id })
        }

        /** 保存当前的激活状态（见 [userLists]） */
        fun updateActivationStatus(context: Context) {
            // The recomputed flags overwrite whatever isActive was stored before.
            val (keywords, combos) = userLists(context)
            save(context, KEY_KEYWORDS, keywords)
            save(context, KEY_COMBOS, combos)
        }

        fun getInactiveKeywordsCount(context: Context): Int =
            userLists(context).let { (keywords, combos) -> (keywords + combos).count { !it.isActive } }

        /** 删除超出免费数量的关键词（退出登录、会员过期时） */
        fun cleanupExcessKeywords(context: Context) {
            // The earliest FREE_LIMIT items across both lists survive, and each survivor is marked
            // active; all later items are deleted.
            val keepIds = allUserItems(context).take(FREE_LIMIT).map { it.id }.toSet()
            for (key in listOf(KEY_KEYWORDS, KEY_COMBOS)) {
                save(context, key, load(context, key).filter { it.id in keepIds }.map { it.copy(isActive = true) })
            }
        }

        /** 把服务器下发的关键词加入隐藏表（type 见类说明），已有的同类关键词不重复添加 */
        fun addBatchHiddenKeywords(context: Context, keywords: List<String>, type: Int) {
            val items = load(context, KEY_HIDDEN)
            var id = nextId(context)
            // Blank entries are dropped, and duplicates in the batch collapse after trimming.
            for (keyword in keywords.map { it.trim() }.filter { it.isNotEmpty() }.distinct()) {
                // Unlike addKeyword, this match is case-sensitive and per type, so the same word
                // can be stored under several types.
                if (items.none { it.type == type && it.content == keyword }) {
                    // Ids count up from a single nextId value, which keeps them unique within the
                    // batch.
                    items.add(BlacklistItem(id = id++, content = keyword, isHidden = true, type = type))
                }
            }
            save(context, KEY_HIDDEN, items)
        }
    }
}
