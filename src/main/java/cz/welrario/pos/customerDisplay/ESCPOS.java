package cz.welrario.pos.customerDisplay;

/**
 * ESC/POS commands of a two-line customer display (VFD).
 */
public class ESCPOS {
    public static final byte[] VISOR_CLEAR = {0x0C};
    public static final byte[] VISOR_HOME = {0x0B};
    public static final byte[] VISOR_CAN = {0x18};
    public static final byte[] PERCENT = {0x25};
}
