// Stand-in for Google Play services internals: a wrapped object handed across the delegate interfaces.
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.BaseStub;

public interface IObjectWrapper extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    abstract class Stub extends BaseStub implements IObjectWrapper {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The wrapper in this process as is, else a proxy of the remote one. */
        public static IObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IObjectWrapper) {
                return (IObjectWrapper) local;
            }
            return new Proxy(binder);
        }
    }

    /** Wraps an object of this process. */
    final class Value extends Stub {
        public final Object value;

        public Value(Object value) {
            this.value = value;
        }

        /** The wrapped object, or null when the wrapper comes from another process. */
        public static Object unwrap(IObjectWrapper wrapper) {
            return wrapper instanceof Value ? ((Value) wrapper).value : null;
        }
    }

    final class Proxy extends BaseProxy implements IObjectWrapper {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }
    }
}
