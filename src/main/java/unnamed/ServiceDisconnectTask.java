/*
 * Background task whose kind picks one of two actions. Kind 0 releases one use of a service
 * connection manager and unbinds when no other call still holds it. Any other kind treats the
 * target as a death recipient, unlinks it from the remote binder and clears the manager's service.
 */
package unnamed;

public final class ServiceDisconnectTask extends BackgroundTask {
    public final int kind;
    public final Object target;

    public ServiceDisconnectTask(int i, Object obj) {
        super();
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void execute() {
        switch (this.kind) {
            case 0:
                ServiceConnectionManager manager = (ServiceConnectionManager) this.target;
                synchronized (manager.lock) {
                    // Runs under the manager's lock. A count of 2 drops to 1 and the connection
                    // stays open. A count of 1 drops to 0, and a count of 0 skips the decrement;
                    // both of those go on to unbind.
                    if (manager.callCount.get() > 0 && manager.callCount.decrementAndGet() > 0) {
                        manager.logger.log("Leaving the connection open for other ongoing calls.");
                    } else {
                        // Unbinding is skipped when no service is set, but afterUnbind runs either
                        // way.
                        if (manager.service != null) {
                            manager.logger.log("Unbind from service.");
                            manager.context.unbindService(manager.connection);
                            manager.bound = false;
                            manager.service = null;
                            manager.connection = null;
                        }
                        manager.afterUnbind();
                    }
                }
                return;
            default:
                ServiceConnectionManager deadManager = (ServiceConnectionManager) ((ServiceDeathRecipient) this.target).manager;
                // Unlinks the manager's death recipient with flags 0, then clears service and
                // bound without calling unbindService and without taking the manager's lock.
                deadManager.logger.log("unlinkToDeath");
                ((RemoteServiceProxy) deadManager.service).remote.unlinkToDeath(deadManager.deathRecipient, 0);
                deadManager.service = null;
                deadManager.bound = false;
                return;
        }
    }
}
