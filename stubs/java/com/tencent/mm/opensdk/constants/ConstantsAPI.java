// Plain stand-in for the WeChat billing SDK (not the SDK; it never pays): just the members the app calls.
package com.tencent.mm.opensdk.constants;

public interface ConstantsAPI {
    int COMMAND_PAY_BY_WX = 5;
}
