/*
 * Decides active membership from a User: the is_member flag must be 1 and the expiry string must
 * parse to a moment after now.
 */
package com.mivonix.sanciguo.utils

import com.mivonix.sanciguo.model.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 会员状态判断
 */
object MembershipUtils {

    /**
     * is_member 为 1 且到期时间（"yyyy-MM-dd HH:mm:ss"）晚于现在才算有效会员；
     * 没有用户、没有到期时间或无法解析时都不是。
     */
    fun isActiveMember(user: User?): Boolean {
        if (user == null || user.isMember != 1) return false
        val expire = user.memberExpireTime ?: return false
        return try {
            // The expiry is parsed in the device's default time zone, and parse reads only the
            // leading text that fits the pattern.
            val expireDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(expire)
            expireDate != null && expireDate.after(Date())
        } catch (e: Exception) {
            false
        }
    }
}
