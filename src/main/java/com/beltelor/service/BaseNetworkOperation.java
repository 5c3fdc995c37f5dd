package com.beltelor.service;

import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;

import java.io.IOException;

/**
 * A call to the server, run on the service's network worker. A network failure is only logged;
 * anything else goes to the context's exception handling.
 */
public abstract class BaseNetworkOperation implements Runnable {
    protected BeltelorContext ht;

    public BaseNetworkOperation(BeltelorContext ht) {
        this.ht = ht;
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        try {
            // run never lets an exception out: IOException is logged, and anything else goes to
            // handleException.
            execute();
        } catch (IOException e) {
            LogUtils.w(getClass().getSimpleName() + " failed: " + e);
        } catch (Exception e) {
            ht.handleException(e);
        }
    }
}
