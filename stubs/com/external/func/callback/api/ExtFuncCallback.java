// Stand-in for the host's external-function callback API (not served): the interface that WXFunCallbackUtil holds; no member is called.
package com.external.func.callback.api;

public interface ExtFuncCallback {
}
