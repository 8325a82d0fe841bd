package com.welrovik.basecomponents.services;

import android.app.Service;

/**
 * The service base under its other-version name. The library's BaseAbstractService extends it, so
 * either name can be used for the bound background service.
 */
public abstract class BaseService extends Service {
}
