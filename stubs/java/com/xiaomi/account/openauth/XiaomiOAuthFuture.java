/*
 * Stand-in for the Xiaomi account OAuth SDK, which no registry serves: only the members the
 * account SDK calls. The pending result of an authorisation.
 */
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public class XiaomiOAuthFuture<V> {
    private final V mResult;

    XiaomiOAuthFuture(V result) {
        mResult = result;
    }

    public V getResult() throws IOException, OperationCanceledException, XMAuthericationException {
        return mResult;
    }
}
