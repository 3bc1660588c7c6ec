// Stand-in for Google Play services internals: a wrapped object handed across the delegate interfaces.
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.c.eb;
import com.google.android.gms.c.ec;

public interface a_2 extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    abstract class a_3 extends ec implements a_2 {
        protected a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The wrapper in this process as is, else a proxy of the remote one. */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            return new Proxy(binder);
        }
    }

    /** Wraps an object of this process. */
    final class Value extends a_3 {
        public final Object value;

        public Value(Object value) {
            this.value = value;
        }

        /** The wrapped object, or null when the wrapper comes from another process. */
        public static Object unwrap(a_2 wrapper) {
            return wrapper instanceof Value ? ((Value) wrapper).value : null;
        }
    }

    final class Proxy extends eb implements a_2 {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }
    }
}
