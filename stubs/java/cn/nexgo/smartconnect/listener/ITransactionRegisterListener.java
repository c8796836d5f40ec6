// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay).
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.model.RegisterResultEntity;

public interface ITransactionRegisterListener extends IInterface {
    void onRegisterResult(RegisterResultEntity entity) throws RemoteException;

    void onRegisterV2Result(String json) throws RemoteException;

    /**
     * Unlike AIDL-generated stubs, no onTransact: remote calls never arrive here.
     */
    abstract class Stub extends Binder implements ITransactionRegisterListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
