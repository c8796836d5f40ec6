// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay).
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.model.InquireResultEntity;

public interface IInquireResultListener extends IInterface {
    void onInquireResult(InquireResultEntity entity) throws RemoteException;

    abstract class Stub extends Binder implements IInquireResultListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
