package cz.welrario.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.api.teya.preferences.TeyaPreferences;
import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.Till;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The hardware screen: payment terminal address and diagnostics, Teya pairing, scale. */
@RunWith(AppTestRunner.class)
public class HardwareFragmentTest {
    SharedPreferences prefs;
    MainBackofficeActivity till;
    Process device;

    @Before
    public void signIn() {
        prefs = Till.signIn();
    }

    @After
    public void stopDevice() throws InterruptedException {
        // Waits for the port to close, so that the next test's stand-in is not answered by this one.
        if (device != null) device.destroyForcibly().waitFor();
    }

    void open() {
        till = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        till.displayView(13, true);
        shadowOf(till.getMainLooper()).idle();
    }

    ListView terminalRows() {
        return till.findViewById(R.id.fragment_hardware_pt_list);
    }

    String rows() {
        StringBuilder all = new StringBuilder();
        ListView list = terminalRows();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            all.append(((TextView) row.findViewById(R.id.firstline)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.secondline)).getText()).append('\n');
        }
        return all.toString();
    }

    /** Taps a terminal row, types into the dialog's field and confirms it. */
    void edit(int row, int field, String value) {
        ListView list = terminalRows();
        list.getAdapter().getView(row, null, list).findViewById(R.id.wrapper).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(field)).setText(value);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void terminalAddressIsSetOnTheScreenAndTheHandshakeReachesTheTerminal() throws Exception {
        File log = File.createTempFile("gpe", ".log");
        log.deleteOnExit();
        device = Till.device(log, "gpe", "27616");
        Till.method(12, "Karta GPE");
        open();
        assertEquals("Aktivni podpora Karta GPE", ((TextView) till.findViewById(R.id.fragment_hardware_pt_message)).getText().toString());
        edit(1, R.id.ipaddress, "127.0.0.1");
        edit(2, R.id.port, "27616");
        assertEquals("127.0.0.1", prefs.getString("pref_payment_terminal_ip", ""));
        assertEquals(27616, prefs.getInt("pref_payment_terminal_port", 0));
        assertTrue(rows().contains("Terminal IP Address=127.0.0.1\nPORT=27616\n"));

        till.findViewById(R.id.fragment_hardware_pt_handshake).performClick();
        Till.until(() -> rows().contains("STANDIN1"));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("T95"));
    }

    @Test
    public void teyaIsPairedByTheConfirmedCodeWithTheChosenStoreAndTerminal() throws Exception {
        Till.method(30, "Teya");
        till = Till.pairTeya("Kavárna U Lípy", "Terasa");
        TeyaPreferences teya = new TeyaPreferences(till);
        JsonObject issued = BackofficeStandIn.state().getAsJsonObject("teya").getAsJsonArray("tokens").get(0).getAsJsonObject();
        assertEquals(issued.get("access_token").getAsString(), teya.getToken().getAccessToken());
        assertEquals("st-lipa-1", teya.getStoreId());
        assertEquals("tm-1002", teya.getTerminalId());
        assertEquals("Odpárovat Teya účet", ((TextView) till.findViewById(R.id.fragment_hardware_pt_connect_teya)).getText().toString());
        till.findViewById(R.id.fragment_hardware_pt_test_connection).performClick();
        Till.until(() -> "Spojení s Teya funguje.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scaleReconnectConnectsTheUsbScaleAndReadsItsWeight() throws Exception {
        // A CAS scale on USB (CDC ACM): one data interface with a bulk IN and a bulk OUT endpoint of 64 bytes.
        UsbInterface data = new UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{data});
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice cas = usbScale("/dev/bus/usb/001/002", 1241, 46388, "S1", configuration);
        shadowOf(usbManager).addOrUpdateUsbDevice(cas, true);
        open();
        till.findViewById(R.id.fragment_hardware_weight_reconnect).performClick();
        Till.until(() -> "connected".contentEquals(((TextView) till.findViewById(R.id.fragment_hardware_weight_content)).getText()));

        // The scale sends a weight, then a carriage return, on the connection the app opened for its port (Robolectric
        // keeps none of its own); Robolectric's UsbRequest completes only full packets.
        WeightService scale = MyApplication.getWeightService();
        UsbDeviceConnection usb = portConnection(scale);
        shadowOf(usb).writeIncomingData(Arrays.copyOf(" W 1.250kg".getBytes(), 64));
        shadowOf(usb).writeIncomingData(Arrays.copyOf("\r".getBytes(), 64));
        Till.until(() -> till.getDataFromWeightViaFTDI() == 1.25);
        // A weight and its carriage return may also come in one packet.
        shadowOf(usb).writeIncomingData(Arrays.copyOf(" W 0.480kg\r".getBytes(), 64));
        Till.until(() -> till.getDataFromWeightViaFTDI() == 0.48);
        assertTrue(scale.isConnected());

        // A scale of the other vendor id that find() takes is opened on its own port too.
        shadowOf(usbManager).removeUsbDevice(cas);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbScale("/dev/bus/usb/001/003", 6666, 1, "S2", configuration), true);
        till.findViewById(R.id.fragment_hardware_weight_reconnect).performClick();
        shadowOf(portConnection(scale)).writeIncomingData(Arrays.copyOf(" W 2.000kg\r".getBytes(), 64));
        Till.until(() -> till.getDataFromWeightViaFTDI() == 2.0);
        // The reading thread ends with the port.
        scale.disconnect();
    }

    /** A USB scale with the given ids and serial number, of one configuration. */
    private static UsbDevice usbScale(String path, int vendorId, int productId, String serial, UsbConfiguration configuration) {
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "USB", "Scale", "1",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String pkg) {
                        return serial;
                    }
                });
    }

    /** The connection the app opened for the port of its current scale (Robolectric keeps none of its own). */
    private static UsbDeviceConnection portConnection(WeightService scale) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(scale, "connectDevice"), "usbSerialPort"), "connection");
    }
}
