// Stand-in for the Sunmi external printer library, written from this app's callers (MyApplication).
package com.sunmi.externalprinterlibrary2.printer;

public class CloudPrinter {
    private final CloudPrinterInfo info;

    public CloudPrinter(CloudPrinterInfo info) {
        this.info = info;
    }

    public CloudPrinterInfo getCloudPrinterInfo() {
        return info;
    }
}
