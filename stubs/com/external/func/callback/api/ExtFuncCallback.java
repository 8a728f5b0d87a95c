// Stand-in for the host's external function callback API (not served): only held by WXFunCallbackUtil, no member called.
package com.external.func.callback.api;

public interface ExtFuncCallback {
}
