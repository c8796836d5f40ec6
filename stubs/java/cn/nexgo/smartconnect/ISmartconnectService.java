// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay).
// The remote Proxy sends nothing (the service's transaction codes are not known here), so no
// transaction is ever registered or reported.
package cn.nexgo.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.listener.ITransactionRegisterListener;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;

public interface ISmartconnectService extends IInterface {
    void transactionRegisterV2(String json, ITransactionRegisterListener listener) throws RemoteException;

    void transactionRequestV2(String json, ITransactionResultListener listener) throws RemoteException;

    void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException;

    void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact override, so calls sent to this
     * Binder from another process are never dispatched to the four methods.
     */
    abstract class Stub extends Binder implements ISmartconnectService {
        private static final String DESCRIPTOR = "cn.nexgo.smartconnect.ISmartconnectService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmartconnectService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISmartconnectService ? (ISmartconnectService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISmartconnectService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void transactionRegisterV2(String json, ITransactionRegisterListener listener) {
            }

            @Override
            public void transactionRequestV2(String json, ITransactionResultListener listener) {
            }

            @Override
            public void stateRequest(String transactionId, IStateResultListener listener) {
            }

            @Override
            public void TransactionInquire(String transactionId, IInquireResultListener listener) {
            }
        }
    }
}
