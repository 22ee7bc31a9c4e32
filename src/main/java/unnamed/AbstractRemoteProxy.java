/*
 * Base for client-side Binder proxies that holds the remote IBinder, an interface descriptor and a
 * version number. A call starts with newInterfaceParcel or newInterfaceParcelByVersion, which
 * write the descriptor token, and the caller then adds arguments. The parcel is then passed to one
 * transact or sendOneWay method. Each of those recycles the request parcel, so it must not be used
 * afterwards. Methods that return a reply give it to the caller, who must read and recycle it.
 * Methods without a throws clause still let RemoteException escape, unchecked, through
 * sneakyThrow.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractRemoteProxy implements IInterface {
    /**
     * Read only by the ByVersion methods to pick a switch branch, and every branch shown performs
     * the same steps.
     */
    public final int version;
    public final String descriptor;
    public final IBinder remote;

    public AbstractRemoteProxy(IBinder remote, String descriptor, int version) {
        this.version = version;
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * The token must come first so the receiving stub's interface check passes; arguments go after
     * it.
     */
    public Parcel newInterfaceParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * For any version the result is a fresh parcel that starts with the descriptor token, the same
     * as newInterfaceParcel.
     */
    public Parcel newInterfaceParcelByVersion() {
        return switch (this.version) {
            case 2 -> {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(this.descriptor);
                yield data;
            }
            case 3 -> {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(this.descriptor);
                yield data;
            }
            case 5 -> {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(this.descriptor);
                yield data;
            }
            default -> {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(this.descriptor);
                yield data;
            }
        };
    }

    /**
     * Synchronous call (flags 0). readException rethrows any exception the remote side wrote into
     * the reply before the caller reads results.
     */
    public Parcel transactWithReply(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            // A runtime exception, including one rethrown by readException, frees the reply
            // because the caller never receives it.
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled on success and on failure.
            data.recycle();
        }
    }

    /**
     * Flag 1 is FLAG_ONEWAY, so transact with fixed code 2 returns without waiting and no reply
     * parcel is needed.
     */
    public void sendOneWayCode2(Parcel data) throws RemoteException {
        try {
            this.remote.transact(2, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    /**
     * Same steps as transactWithReply, but every throwable leaves through sneakyThrow, so no
     * throws clause is needed.
     */
    public Parcel transactWithRecycle(Parcel data, int code) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.remote.transact(code, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Parcel transactSimple(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * For calls with no result: the reply is checked only for an exception, and both parcels are
     * recycled in finally whether or not the call fails.
     */
    public void transactVoidByVersion(Parcel data, int code) {
        try {
            switch (this.version) {
                case 3 -> {
                    Parcel reply = Parcel.obtain();
                    try {
                        this.remote.transact(code, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                }
                case 4 -> {
                    Parcel reply = Parcel.obtain();
                    try {
                        this.remote.transact(code, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                }
                default -> {
                    Parcel reply = Parcel.obtain();
                    try {
                        this.remote.transact(code, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Parcel transactByVersion(Parcel data, int code) {
        try {
            return switch (this.version) {
                case 3 -> {
                    Parcel reply = Parcel.obtain();
                    try {
                        this.remote.transact(code, data, reply, 0);
                        reply.readException();
                    } catch (RuntimeException e) {
                        reply.recycle();
                        throw e;
                    } finally {
                        data.recycle();
                    }
                    // Reached only when the try finished without throwing, so the reply yielded
                    // here has not been recycled.
                    yield reply;
                }
                default -> {
                    Parcel reply = Parcel.obtain();
                    try {
                        this.remote.transact(code, data, reply, 0);
                        reply.readException();
                    } catch (RuntimeException e) {
                        reply.recycle();
                        throw e;
                    } finally {
                        data.recycle();
                    }
                    yield reply;
                }
            };
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Parcel transactAndRead(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * One-way call for any code; nothing is returned and the request is recycled even if transact
     * throws.
     */
    public void sendOneWay(Parcel data, int code) {
        try {
            try {
                this.remote.transact(code, data, null, 1);
            } finally {
                data.recycle();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception pass the compiler. The method never
        // returns; its RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
