/*
 * Declares the two-call service interface and its server-side stub. Codes 1 and 2 carry
 * registerCallback and stopEcg, and the interface query returns the descriptor. HMOpenService
 * subclasses the stub and wraps its onTransact with a caller check.
 */
package com.normezo.mdmedical.opensdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHMOpenService extends IInterface {
    void registerCallback(EcgDataCallback callback);

    void stopEcg();

    abstract class IHMOpenServiceStub extends Binder implements IHMOpenService {
        private static final String DESCRIPTOR = "com.normezo.mdmedical.opensdk.IHMOpenService";
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_stopEcg = 2;

        public IHMOpenServiceStub() {
            // attachInterface lets queryLocalInterface on this binder return the stub itself to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            String str = DESCRIPTOR;
            if (i != IBinder.INTERFACE_TRANSACTION) {
                switch (i) {
                    case TRANSACTION_registerCallback /*1*/:
                        parcel.enforceInterface(str);
                        // The incoming binder becomes a local object or a proxy through
                        // EcgDataCallbackStub.asInterface; a null binder arrives as a null
                        // callback.
                        registerCallback(EcgDataCallback.EcgDataCallbackStub.asInterface(parcel.readStrongBinder()));
                        break;
                    case TRANSACTION_stopEcg /*2*/:
                        parcel.enforceInterface(str);
                        stopEcg();
                        break;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeNoException();
                return true;
            }
            parcel2.writeString(str);
            return true;
        }
    }
}
