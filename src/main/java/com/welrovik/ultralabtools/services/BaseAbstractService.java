package com.welrovik.ultralabtools.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welrovik.basecomponents.services.BaseService;

/**
 * Bound background service base. Activities bind it and reach the running instance through the
 * ServiceBinder; work that needs the service is handed over as a Requester.
 */
public abstract class BaseAbstractService extends BaseService {
    private final IBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called with the service once it is available.
     */
    public interface Requester<T extends BaseAbstractService> {
        void requestService(T service);
    }

    /**
     * The binder a bound client receives; it gives the client this service instance.
     */
    public class ServiceBinder extends Binder {
        public BaseAbstractService getService() {
            return BaseAbstractService.this;
        }
    }
}
