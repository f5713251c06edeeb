/*
 * Listener type for StrategySender calls. Its send always calls the Object overload of onSuccess
 * and maps every failure to onFail.
 */
package ctrip.android.destination.sender.destination.core;

import ctrip.android.basebusiness.sotp.models.ResponseModel;
import ctrip.android.destination.business.soa.GsBaseResponse;

/**
 * Answer of a sender call, delivered on the main thread. Callers override either the typed
 * onSuccess or the Object one; the Object one hands on to the typed one.
 */
public abstract class DataEvent<T extends GsBaseResponse> {

    public void onSuccess(T response) {
    }

    @SuppressWarnings("unchecked")
    public void onSuccess(Object response) {
        onSuccess((T) response);
    }

    /**
     * StrategySender passes -1 for every failure, and failInfo carries the exception message as
     * text.
     */
    public abstract void onFail(int statusCode, ResponseModel failInfo);
}
