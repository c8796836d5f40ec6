// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay).
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IStateResultListener extends IInterface {
    void onStateResult(String json) throws RemoteException;

    abstract class Stub extends Binder implements IStateResultListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
