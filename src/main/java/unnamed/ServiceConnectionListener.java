/*
 * Connects Android service binding callbacks to a ServiceBridge. On connect it stores a broker for
 * the binder under the bridge's lock and then posts a message to the bridge's handler. On
 * disconnect it clears the broker under the same lock and posts a different message. The clientId
 * travels as the first int argument of each message.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

public final class ServiceConnectionListener implements ServiceConnection {
    public final ServiceBridge service;
    public final int clientId;

    public ServiceConnectionListener(ServiceBridge adWorker, int i) {
        this.service = adWorker;
        this.clientId = i;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        GmsServiceBroker thatService;
        ServiceBridge service = this.service;
        if (iBinder == null) {
            // A null binder sets no broker and posts no message; the bridge deals with it instead.
            service.handleNullBinding();
            return;
        }
        synchronized (service.getServiceBrokerLock()) {
            ServiceBridge adWorker = this.service;
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            // Reuses the local object when the binder is in-process and already of the right type;
            // otherwise wraps the binder in a new GmsServiceBroker.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof GmsServiceBroker)) {
                thatService = new GmsServiceBroker(iBinder);
            } else {
                thatService = (GmsServiceBroker) queryLocalInterface;
            }
            adWorker.setServiceBroker(thatService);
        }
        int i = this.clientId;
        ServiceBridge adWorker2 = this.service;
        ClientConnectionCallbacks obj = new ClientConnectionCallbacks(adWorker2, 0, null);
        Handler handler = adWorker2.handler;
        // The message is sent only after the lock is released and the broker has been set.
        handler.sendMessage(handler.obtainMessage(7, i, -1, obj));
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        ServiceBridge bridge = this.service;
        synchronized (bridge.getServiceBrokerLock()) {
            // The broker is cleared before the disconnect message is posted.
            bridge.setServiceBroker(null);
        }
        ServiceBridge adWorker = this.service;
        int i = this.clientId;
        Handler handler = adWorker.handler;
        handler.sendMessage(handler.obtainMessage(6, i, 1));
    }
}
