// Plain stand-in for the WeChat billing SDK (not the SDK; it never pays): just the members the app calls.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    /** WeChat is never installed here: nothing is sent, and a result is only what the intent carries. */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return true;
            }

            public boolean isWXAppInstalled() {
                return false;
            }

            public boolean sendReq(BaseReq req) {
                return false;
            }

            /** Reports the extras "type" and "errCode" of the intent that opened the result screen. */
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("type")) return false;
                handler.onResp(new BaseResp(intent.getIntExtra("type", 0), intent.getIntExtra("errCode", -1)));
                return true;
            }
        };
    }
}
