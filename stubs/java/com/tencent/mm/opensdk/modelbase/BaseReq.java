// Plain stand-in for the WeChat billing SDK (not the SDK; it never pays): just the members the app calls.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
