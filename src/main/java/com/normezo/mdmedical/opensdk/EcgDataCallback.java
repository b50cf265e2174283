/*
 * Carries ECG samples to a client over Binder. A sender gets an EcgDataCallback from asInterface.
 * Across processes that is the proxy, whose onEcgData packs the data and sends transaction 1. On
 * the receiving side the stub's onTransact unpacks it and calls the subclass's onEcgData. Both
 * ends must agree on the descriptor string and on the parcel layout: interface token, an int
 * presence flag, then the EcgData fields.
 */
package com.normezo.mdmedical.opensdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.normezo.mdmedical.opensdk.ecg.EcgData;

public interface EcgDataCallback extends IInterface {
    void onEcgData(EcgData ecgData) throws RemoteException;

    abstract class EcgDataCallbackStub extends Binder implements EcgDataCallback {
        private static final String DESCRIPTOR = "com.normezo.mdmedical.opensdk.IHMEcgDataCallback";
        static final int TRANSACTION_onEcgData = 1;

        public EcgDataCallbackStub() {

        }

        /**
         * Returns null for a null binder, the local object when the binder holds an
         * EcgDataCallback under this descriptor, and otherwise a new proxy.
         */
        public static EcgDataCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof EcgDataCallback)) ? new EcgDataCallbackProxy(iBinder) : (EcgDataCallback) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            EcgData ecgData = null;
            if (i != TRANSACTION_onEcgData) {
                switch (i) {
                    case IBinder.INTERFACE_TRANSACTION:
                        parcel2.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            }
            // Throws if the interface token differs from DESCRIPTOR; a flag of 0 then delivers
            // null to onEcgData.
            parcel.enforceInterface(DESCRIPTOR);
            if (parcel.readInt() != 0) {
                ecgData = (EcgData) EcgData.CREATOR.createFromParcel(parcel);
            }
            onEcgData(ecgData);
            parcel2.writeNoException();
            return true;
        }

        private static class EcgDataCallbackProxy implements EcgDataCallback {
            private IBinder remote;

            EcgDataCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onEcgData(EcgData ecgData) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();

                try {
                    obtain.writeInterfaceToken("com.normezo.mdmedical.opensdk.IHMEcgDataCallback");
                    // The flag goes before the payload so that a null argument can be sent, and
                    // this order mirrors the reads in onTransact.
                    if (ecgData != null) {
                        obtain.writeInt(1);
                        ecgData.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }

                    // Flags 0 makes the call wait for a reply, and readException rethrows any
                    // exception written into it; both parcels are recycled even if transact
                    // throws.
                    remote.transact(TRANSACTION_onEcgData, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
