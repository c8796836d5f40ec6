// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay).
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.model.TransactionResultEntity;

public interface ITransactionResultListener extends IInterface {
    void onTransactionResult(TransactionResultEntity entity) throws RemoteException;

    void onTransactionV2Result(String json) throws RemoteException;

    /**
     * Lacks AIDL's onTransact, so remote callbacks never reach these methods.
     */
    abstract class Stub extends Binder implements ITransactionResultListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
