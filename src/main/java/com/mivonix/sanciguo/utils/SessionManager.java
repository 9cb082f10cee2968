/*
 * Keeps the signed-in user as Gson JSON, the session's first logout token and a per-install device
 * id in the user_session preferences, using the application context. saveUser records the token
 * only when none is stored. clearSession removes the user and the token, so the next login can
 * record a fresh one, while the device id survives.
 */
package com.mivonix.sanciguo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.mivonix.sanciguo.model.User;

import java.util.UUID;

/**
 * 登录会话：当前用户（Gson JSON）、登录令牌和本机设备ID，保存在 SharedPreferences 中。
 * Java getters give Kotlin callers both forms, e.g. isLoggedIn() and isLoggedIn.
 */
public class SessionManager {
    private static final String PREF_NAME = "user_session";
    private static final String KEY_USER = "user";
    private static final String KEY_LOGOUT_TOKEN = "logout_token";
    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SessionManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存用户。登录令牌只在会话中第一次保存时记下：之后刷新用户信息带回的是服务器上最新的令牌，
     * 若账号已在别处登录，覆盖它会让强制下线检查失效。
     */
    public void saveUser(User user) {
        if (user == null) return;
        // The user JSON is replaced on every save, but the token key changes only after
        // clearSession.
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_USER, gson.toJson(user));
        if (!prefs.contains(KEY_LOGOUT_TOKEN) && user.getLogoutToken() != null) {
            editor.putString(KEY_LOGOUT_TOKEN, user.getLogoutToken());
        }
        editor.apply();
    }

    /** 当前用户；未登录或数据损坏时为 null */
    public User getUser() {
        String json = prefs.getString(KEY_USER, null);
        if (json == null) return null;
        try {
            // Malformed JSON makes this return null, so isLoggedIn reports false instead of
            // throwing.
            return gson.fromJson(json, User.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean isLoggedIn() {
        User user = getUser();
        // A parsed user with an id of 0 or less counts as logged out.
        return user != null && user.getId() > 0;
    }

    /** 没有登录账号时按游客处理 */
    public boolean isGuest() {
        return !isLoggedIn();
    }

    /** 本次登录时服务器给出的令牌，用于检查是否被其他设备挤下线 */
    public String getLogoutToken() {
        return prefs.getString(KEY_LOGOUT_TOKEN, null);
    }

    /** 本机设备ID：第一次使用时生成并保存，退出登录后仍保留 */
    public String getDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, null);
        // The id is generated once and saved with apply; later calls read the stored value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public String getDeviceName() {
        // The name is built from build constants at each call and is not stored.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** 退出登录：清除用户和令牌，保留设备ID */
    public void clearSession() {
        prefs.edit().remove(KEY_USER).remove(KEY_LOGOUT_TOKEN).apply();
    }
}
