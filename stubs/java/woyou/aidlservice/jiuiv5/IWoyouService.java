// Stand-in for the Sunmi woyou AIDL service, written from this app's callers (SunmiMiniLcd).
// The remote Proxy sends nothing: the service's transaction codes are not known here.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    void sendLCDDoubleString(String line1, String line2, ICallback callback) throws RemoteException;

    /**
     * AIDL's generated Stub overrides onTransact to dispatch incoming calls; this one does not, so
     * a call from another process never reaches the local sendLCDDoubleString.
     */
    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IWoyouService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendLCDDoubleString(String line1, String line2, ICallback callback) {
            }
        }
    }
}
