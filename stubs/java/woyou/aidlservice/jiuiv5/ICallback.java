// Stand-in for the Sunmi woyou AIDL callback, written from this app's callers (only null is passed).
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
