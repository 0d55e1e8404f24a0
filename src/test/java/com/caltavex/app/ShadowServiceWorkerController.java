/*
 * Robolectric shadow that makes ServiceWorkerController.getInstance return one shared controller
 * whose settings are null and which ignores any client set on it.
 */
package com.caltavex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host set-up: a device's WebView provides a ServiceWorkerController, Robolectric has none. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Created once when the class loads, so every getInstance call gets the same object.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
