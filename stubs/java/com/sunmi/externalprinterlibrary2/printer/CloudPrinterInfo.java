// Stand-in for the Sunmi external printer library, written from this app's callers (MyApplication).
package com.sunmi.externalprinterlibrary2.printer;

public class CloudPrinterInfo {
    public String name;
}
