/*
 * Callback type of GsSoaManager.sender, which always calls the Object overload of success. A
 * subclass that overrides only that overload therefore bypasses the typed one.
 */
package ctrip.android.destination.business.soa;

import ctrip.android.http.BaseHTTPRequest;

/**
 * Answer of a {@link GsSoaManager#sender} call, delivered on the main thread. Callers override
 * either the typed success or the Object one; the Object one hands on to the typed one.
 */
public abstract class GsHttpCallBack<T extends GsBaseResponse> {

    public void success(T response) {
    }

    @SuppressWarnings("unchecked")
    public void success(Object response) {
        success((T) response);
    }

    /**
     * Called on the main thread for request-building, network, HTTP status, parsing and
     * empty-answer failures alike.
     */
    public abstract void fail(BaseHTTPRequest request, Exception e);
}
