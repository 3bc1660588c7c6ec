// Stand-in for Google Play services internals: base of the binder stubs that a delegate in this process extends.
package com.google.android.gms.c;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class ec extends Binder implements IInterface {
    protected ec() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
