// Stand-in for Google Play services internals: base of the binder stubs that a delegate in this process extends.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class BaseStub extends Binder implements IInterface {
    protected BaseStub() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
