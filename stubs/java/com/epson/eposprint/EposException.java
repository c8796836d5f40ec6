// Stand-in for the Epson ePOS-Print SDK, written from this app's callers: only caught and declared.
package com.epson.eposprint;

public class EposException extends Exception {
}
