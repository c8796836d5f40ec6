/*
 * Runs the back-office hardware settings screen. It lists saved printers with a connection status
 * and lets the user edit and test-print them. It polls the scale for its latest reading and
 * configures the card payment terminal of whichever provider is enabled. onCreateView builds
 * everything in a fixed order: views and listeners in initView, printers in setData, the four
 * payment drivers with this fragment as their listener, the weight loop, and last
 * initPaymentTerminal, which needs both the drivers and the views. Terminal commands are
 * asynchronous: a button sets terminalInProgress, and driver callbacks append LOG rows to ptLines
 * and clear the flag. Teya pairing runs through verifyDevice, needTeyaVerify and verified, then
 * selectStore and selectTerminal, which stores the chosen terminal id.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.adapter.ListViewAdapterLineModel;
import cz.welrario.pos.adapter.PrinterListAdapter;
import cz.welrario.pos.api.teya.dialog.VerifyDialog;
import cz.welrario.pos.api.teya.dto.DeviceVerificationResponse;
import cz.welrario.pos.api.teya.dto.StoresResponse;
import cz.welrario.pos.api.teya.dto.StoresStoreResponse;
import cz.welrario.pos.api.teya.dto.TerminalsResponse;
import cz.welrario.pos.api.teya.dto.TerminalsTerminalResponse;
import cz.welrario.pos.api.teya.preferences.TeyaPreferences;
import cz.welrario.pos.dialog.AddPrinterDialog;
import cz.welrario.pos.dialog.ConfirmDialog;
import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.dialog.ListDialog;
import cz.welrario.pos.dialog.PrinterDialog;
import cz.welrario.pos.dialog.PrinterSettingsDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.LineModel;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.payment.CSOBPay;
import cz.welrario.pos.payment.ComgatePay;
import cz.welrario.pos.payment.GPEPay;
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.payment.listeners.TerminalEventListener;
import cz.welrario.pos.printer_wizard.sunmi.PrinterSelectDialog;
import cz.welrario.pos.utils.NetworkUtils;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the Base, payment-driver and list-row callback interfaces so that every driver
 * created in onCreateView reports back to this one instance.
 */
public class HardwareFragment extends Fragment implements CSOBPay.CSOBPayInterface, TerminalEventListener, Base.BaseInterface, GPEPay.GPEPayInterface, cz.welrario.pos.payment.TeyaPay.TeyaPayVerifyInterface, ListViewAdapterLineModel.ModelListInterface {

    protected GPEPay gpePay;
    private Base base;
    protected ComgatePay comgatePay;
    protected CSOBPay csobPay;
    /**
     * Blocks a second test print while one is running; it is set on the UI thread before the
     * worker thread starts and cleared in the UI-thread block that ends the print.
     */
    private boolean demoPrintInProgress = false;
    protected TeyaPay teyaPay;
    /**
     * Taken from MyApplication rather than created here; the reconnect button and the polling loop
     * both act on this instance.
     */
    protected WeightService weightService;

    protected TextView fragment_hardware_pt_message, tv_weight_content, tv_printer_no_content;

    protected ListViewAdapterLineModel adapter;
    /**
     * True while a terminal command awaits its answer; the click handlers refuse new commands
     * until a driver callback or a default branch resets it.
     */
    protected boolean terminalInProgress;
    protected Button pt_button_last_message, pt_button_handshake, pt_button_update, pt_button_subtotal, tv_printer_printer_add, tv_printer_wifi_printer_set, tv_weight_reconnect, fragment_hardware_pt_connect_teya, fragment_hardware_pt_select_terminal, fragment_hardware_pt_test_connection;
    protected RelativeLayout teya_cardview;
    /**
     * The first used payment option whose cloudId is in the query list, or null; it is re-read on
     * every initPaymentTerminal call, and its cloudId decides both which buttons are visible and
     * which driver a button calls.
     */
    protected PaymentOptions cardPayment = null;
    protected ListView payment_terminal_listview;
    protected ListView tv_printer_list;
    protected Handler weightHandler = new Handler();
    /**
     * Polls the scale every 100 ms by re-posting itself after each run, so one removeCallbacks in
     * weightStop is enough to end the loop.
     */
    protected Runnable weightRunnable = new Runnable() {
        @Override
        public void run() {
            tv_weight_content.setText(weightService.lastMessage());
            weightHandler.postDelayed(this, 100);
        }
    };
    protected SharedPreferences preferences;
    /**
     * These fields are static, so the printer list, its adapter, the root view and the terminal
     * rows are shared by every instance of this fragment; setData and initPaymentTerminal clear
     * the lists before refilling them.
     */
    static ArrayList<Printers> printers = new ArrayList<>();
    static PrinterListAdapter printerListAdapter;
    static View rootView = null;
    static Menu menu;
    /**
     * Rows of the terminal list: ids 1 to 3 are the fixed tablet IP, terminal IP and port rows
     * handled in onModelListClick, and LOG rows added by driver callbacks stay until the next
     * initPaymentTerminal clears the list.
     */
    static ArrayList<LineModel> ptLines = new ArrayList<LineModel>();
    /**
     * Kept only so that verified can dismiss the dialog opened by needTeyaVerify; verified does
     * nothing while this is null.
     */
    protected VerifyDialog verifyDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the static field before initView runs, because every view lookup in initView
        // goes through rootView.
        rootView = inflater.inflate(R.layout.fragment_hardware, container, false);
        base = new Base(getActivity(), "HardwareFragment");
        base.setOnExecuteListner(this);
        // Read by initPaymentTerminal for the saved terminal IP and port, so it must be set before
        // that call at the end of this method.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);
        // initView must precede setData and initPaymentTerminal, which use the views and the
        // terminal adapter it creates.
        initView();
        setData();
        // The drivers must exist before initPaymentTerminal, which calls reConnect on GPE, CSOB
        // and Comgate; each gets this fragment as its event listener.
        gpePay = new GPEPay(getActivity());
        gpePay.setOnEventListner(this);

        comgatePay = new ComgatePay(getActivity(), getContext());
        comgatePay.setTerminalEventListener(this);

        csobPay = new CSOBPay(getActivity(), base);
        csobPay.setOnEventListner(this);

        teyaPay = new TeyaPay(getActivity());
        teyaPay.setOnEventListner(this);

        weightService = MyApplication.getWeightService();
        // Starts the 100 ms scale polling; onDestroyView stops it so the loop does not keep
        // writing into a view that is gone.
        weightStart();
        initPaymentTerminal();
        return rootView;
    }

    /**
     * Reconnects the GPE, CSOB and Comgate drivers, rebuilds the three fixed rows (which drops any
     * LOG rows), and shows only the controls the enabled provider supports. If no option matches,
     * the message text keeps its previous value and all four command buttons stay hidden.
     */
    private void initPaymentTerminal() {
        gpePay.reConnect();
        csobPay.reConnect();
        comgatePay.reConnect();
        ptLines.clear();
        //load payment terminal;
        if ((cardPayment = new Select().from(PaymentOptions.class).where("used AND cloudId IN (30,10,13,12,15)").executeSingle()) != null) {
            fragment_hardware_pt_message.setText("Aktivni podpora " + cardPayment.getName());
        }
        // The tablet's own address is read again on every call, so the first row follows network
        // changes after each refresh.
        String tablet_ip = NetworkUtils.getIPAddress(true);
        ptLines.add(new LineModel("Pokladna IP Address", tablet_ip, 1));
        ptLines.add(new LineModel("Terminal IP Address", preferences.getString("pref_payment_terminal_ip", "0.0.0.0"), 2));
        ptLines.add(new LineModel("PORT", String.valueOf(preferences.getInt("pref_payment_terminal_port", 0)), 3));
        updatePtListView();
        // All four buttons are hidden first, so the switch only has to reveal what a provider
        // supports. For example, cloudId 12 shows last message, subtotal and handshake but not
        // update, and cloudId 10 has no case and shows none.
        pt_button_last_message.setVisibility(View.GONE);
        pt_button_subtotal.setVisibility(View.GONE);
        pt_button_update.setVisibility(View.GONE);
        pt_button_handshake.setVisibility(View.GONE);
        if (cardPayment != null) {
            switch ((int) cardPayment.getCloudId()) {
                case 30:
                    // A stored token means the device is paired, so the first button offers
                    // unpairing; a stored terminal id switches the second button from choosing a
                    // terminal to changing it.
                    TeyaPreferences teyaPreferences = new TeyaPreferences(getActivity());
                    if (teyaPreferences.getToken() == null) {
                        fragment_hardware_pt_connect_teya.setText("Připojit Teya účet");
                    } else {
                        fragment_hardware_pt_connect_teya.setText("Odpárovat Teya účet");
                    }
                    if (teyaPreferences.getTerminalId() == null) {
                        fragment_hardware_pt_select_terminal.setText("Vybrat terminál");
                    } else {
                        fragment_hardware_pt_select_terminal.setText("Změnit terminál");
                    }
                    teya_cardview.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    pt_button_last_message.setVisibility(View.VISIBLE);
                    pt_button_subtotal.setVisibility(View.VISIBLE);
                    pt_button_update.setVisibility(View.VISIBLE);
                    pt_button_handshake.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    pt_button_last_message.setVisibility(View.VISIBLE);
                    pt_button_subtotal.setVisibility(View.VISIBLE);
                    pt_button_handshake.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    pt_button_handshake.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        weightStop();
        super.onDestroyView();
    }

    /**
     * Reloads all printers sorted by name, rebuilds the adapter and gives it a status per printer
     * id; it is called again after every add, save, delete or test print so the statuses stay
     * current.
     */
    protected void setData() {
        printers.clear();
        for (Printers printer : new Select().from(Printers.class).orderBy("printer_name ASC").execute()) {
            printers.add(printer);
        }
        // The empty hint is hidden when printers exist and shown otherwise.
        if (printers.size() > 0) {
            tv_printer_no_content.setVisibility(View.GONE);
        } else {
            tv_printer_no_content.setVisibility(View.VISIBLE);
        }
        printerListAdapter = new PrinterListAdapter(getActivity(), R.layout.list_at, printers);

        // status: 0 = inactive, 1 = not connected, 2 = connected
        HashMap<Long, Integer> statusMap = new HashMap<>();
        // Assumes the host is a MainBackofficeActivity, whose helpers hold the live receipt,
        // kitchen and bar connections; the cast throws for any other host.
        MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
        for (Printers printer : printers) {
            // Inactive printers and printers with clip_to 0 are reported inactive before any
            // connection lookup.
            if (!printer.isActive() || printer.getClip_to() == 0) {
                statusMap.put(printer.getId(), 0);
                continue;
            }
            // Cloud printers count as connected without any check.
            if (printer.isCloud()) {
                statusMap.put(printer.getId(), 2);
                continue;
            }
            PrintersHelper helper = null;
            // Only receipt, kitchen and bar printers have an activity helper; any other target,
            // such as a label printer, leaves helper null and falls through to the standalone
            // Bluetooth check.
            switch (printer.getClip_to()) {
                case Constant.PRINTER_RECEIPT: helper = activity.getPrinterForInvoice(); break;
                case Constant.PRINTER_KITCHEN: helper = activity.getPrinterForKitchen(); break;
                case Constant.PRINTER_BAR: helper = activity.getPrinterForBar(); break;
            }
            if (helper != null && helper.isConnectedLive()) {
                statusMap.put(printer.getId(), 2);
            } else if (isBtStandaloneType(printer) && isBtPrinterReachable(printer)) {
                statusMap.put(printer.getId(), 2);
            } else {
                statusMap.put(printer.getId(), 1);
            }
        }
        printerListAdapter.setPrinterStatusMap(statusMap);

        // The list is sized to show every row without its own scrolling. With 3 printers at
        // density 2 the height is (3 × 82 + 80) × 2 + 0.5 = 652.5, which truncates to 652 px.
        float d = getContext().getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = tv_printer_list.getLayoutParams();
        params.height = (int) ((printers.size() * 82 + 80) * d + 0.5f);
        tv_printer_list.setAdapter(printerListAdapter);
    }

    /**
     * Finds every view through the static rootView and attaches all click handlers; the handlers
     * read cardPayment and the drivers only when clicked, by which time onCreateView has set them.
     */
    protected void initView() {
        payment_terminal_listview = (ListView) rootView.findViewById(R.id.fragment_hardware_pt_list);
        pt_button_last_message = (Button) rootView.findViewById(R.id.fragment_hardware_pt_last_message);
        pt_button_subtotal = (Button) rootView.findViewById(R.id.fragment_hardware_pt_subtotal);
        pt_button_update = (Button) rootView.findViewById(R.id.fragment_hardware_pt_update);
        pt_button_handshake = (Button) rootView.findViewById(R.id.fragment_hardware_pt_handshake);
        teya_cardview = (RelativeLayout) rootView.findViewById(R.id.teya_cardview);
        teya_cardview.setVisibility(View.GONE);
        fragment_hardware_pt_connect_teya = (Button) rootView.findViewById(R.id.fragment_hardware_pt_connect_teya);
        fragment_hardware_pt_select_terminal = (Button) rootView.findViewById(R.id.fragment_hardware_pt_select_terminal);
        fragment_hardware_pt_test_connection = (Button) rootView.findViewById(R.id.fragment_hardware_pt_test_connection);
        fragment_hardware_pt_message = (TextView) rootView.findViewById(R.id.fragment_hardware_pt_message);
        // Each terminal command button follows one pattern. It refuses with a toast while a
        // command is pending, refreshes the terminal state, marks a command pending and dispatches
        // by cloudId. A provider without that command resets the flag at once in the default
        // branch, so the screen does not stay locked.
        pt_button_last_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terminalInProgress) {
                    Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                } else {
                    initPaymentTerminal();
                    terminalInProgress = true;
                    switch ((int) cardPayment.getCloudId()) {
                        case 13:
                            csobPay.lastResponse();
                            break;
                        case 12:
                            gpePay.lastResponse();
                            break;
                        default:
                            terminalInProgress = false;
                    }
                }
            }
        });
        // Handshake is the only command here that Comgate (cloudId 15) supports; CSOB and GPE
        // support it too.
        pt_button_handshake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terminalInProgress) {
                    Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                } else {
                    initPaymentTerminal();
                    terminalInProgress = true;
                    switch ((int) cardPayment.getCloudId()) {
                        case 13:
                            csobPay.handshake();
                            break;
                        case 12:
                            gpePay.handshake();
                            break;
                        case 15:
                            comgatePay.handshake();
                            break;
                        default:
                            terminalInProgress = false;
                    }
                }
            }
        });
        // Only CSOB (cloudId 13) has an update command; every other provider releases the flag
        // immediately.
        pt_button_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terminalInProgress) {
                    Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                } else {
                    initPaymentTerminal();
                    terminalInProgress = true;
                    switch ((int) cardPayment.getCloudId()) {
                        case 13:
                            csobPay.update();
                            break;
                        default:
                            terminalInProgress = false;
                    }
                }
            }
        });
        pt_button_subtotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terminalInProgress) {
                    Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                } else {
                    initPaymentTerminal();
                    terminalInProgress = true;
                    switch ((int) cardPayment.getCloudId()) {
                        case 13:
                            csobPay.subtotals();
                            break;
                        case 12:
                            gpePay.subtotals();
                            break;
                        default:
                            terminalInProgress = false;
                    }
                }
            }
        });
        // Without a token this starts pairing; with one it asks for confirmation, then clears the
        // token and refreshes so the button label flips back to connecting.
        fragment_hardware_pt_connect_teya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeyaPreferences preferences = new TeyaPreferences(getActivity());
                if (preferences.getToken() == null) {
                    teyaPay.verifyDevice();
                } else {
                    ConfirmDialog.showUnpairTeyaDialog(getActivity(), () -> {
                        preferences.clearToken();
                        Toast.makeText(getActivity(), "Teya terminál byl odpárován.", Toast.LENGTH_SHORT).show();
                        initPaymentTerminal();
                    });
                }
            }
        });
        // Pairing comes first when there is no token; otherwise selectStore starts the chain that
        // ends in selectTerminal saving a terminal id.
        fragment_hardware_pt_select_terminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeyaPreferences preferences = new TeyaPreferences(getActivity());
                if (preferences.getToken() == null) {
                    teyaPay.verifyDevice();
                } else {
                    teyaPay.selectStore();
                }
            }
        });
        // Asks the Teya driver to check the connection once paired; the answer arrives through the
        // message or log callbacks.
        fragment_hardware_pt_test_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeyaPreferences preferences = new TeyaPreferences(getActivity());
                if (preferences.getToken() == null) {
                    teyaPay.verifyDevice();
                } else {
                    teyaPay.isConnected();
                }
            }
        });
        // The adapter wraps the static ptLines; row clicks come back through onModelListClick.
        adapter = new ListViewAdapterLineModel(getActivity(), R.layout.listview_card_sales, ptLines);
        adapter.setOnItemClickListner(this);
        adapter.notifyDataSetChanged();
        payment_terminal_listview.setAdapter(adapter);
        tv_printer_printer_add = (Button) rootView.findViewById(R.id.fragment_hardware_printer_add);
        tv_printer_wifi_printer_set = (Button) rootView.findViewById(R.id.fragment_hardware_wifi_printer_set);
        tv_weight_content = (TextView) rootView.findViewById(R.id.fragment_hardware_weight_content);
        tv_weight_reconnect = (Button) rootView.findViewById(R.id.fragment_hardware_weight_reconnect);
        // Disconnects only when a connection exists, then searches for the scale again; the
        // polling loop shows the new state on its next tick.
        tv_weight_reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weightService.isConnected()) {
                    weightService.disconnect();
                }
                weightService.findAndConnect();
            }
        });
        tv_printer_printer_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddPrinterDialog dialog = new AddPrinterDialog(
                    getContext(), getActivity(), base);
                // After a new printer is saved, all activity connections are dropped and rebuilt
                // in the background, and the list refreshes only once that finishes so the
                // statuses include the new printer; without an activity the list refreshes at
                // once.
                dialog.setOnPrinterAddedListener(new AddPrinterDialog.OnPrinterAddedListener() {
                    @Override
                    public void onPrinterAdded() {
                        MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
                        if (activity != null) {
                            activity.disconnectPrinters(null);
                            activity.connectPrintersAsync(() -> setData());
                        } else {
                            setData();
                        }
                    }
                });
                dialog.show();
            }
        });
        tv_printer_wifi_printer_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the printer search dialog; nothing here refreshes the list when it closes.
                final PrinterSelectDialog printerSelectDialog = new PrinterSelectDialog(getActivity(), getActivity());
                printerSelectDialog.setTitle(getActivity().getString(R.string.search_print));
                printerSelectDialog.show();
            }
        });
        tv_printer_no_content = (TextView) rootView.findViewById(R.id.fragment_hardware_printer_no_content);
        // The empty hint starts visible and setData hides it once printers are loaded.
        tv_printer_no_content.setVisibility(View.VISIBLE);

        tv_printer_list = (ListView) rootView.findViewById(R.id.fragment_hardware_printer_list);
        tv_printer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Label printers open the simpler PrinterDialog, which only reports deletion;
                // every other target opens the settings dialog with a connection status and a test
                // print.
                if (printers.get(i).getClip_to() == Constant.PRINTER_LABEL) {
                    PrinterDialog printerDialog = new PrinterDialog(getContext(), printers.get(i), base);
                    printerDialog.setOnPrinterDeletedListener(new PrinterDialog.OnPrinterDeletedListener() {
                        @Override
                        public void onPrinterDeleted() {
                            setData();
                        }
                    });
                    printerDialog.show();
                } else {
                    // The clicked printer is captured as final, so the test-print callback still
                    // prints this printer even if setData later reorders the static list.
                    final Printers p = printers.get(i);
                    MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
                    PrintersHelper helper = null;
                    switch (p.getClip_to()) {
                        case Constant.PRINTER_RECEIPT: helper = activity.getPrinterForInvoice(); break;
                        case Constant.PRINTER_KITCHEN: helper = activity.getPrinterForKitchen(); break;
                        case Constant.PRINTER_BAR: helper = activity.getPrinterForBar(); break;
                    }
                    // Computed the same way as the status in setData: a live activity helper, or a
                    // reachable standalone Bluetooth model.
                    boolean printerAlive = (helper != null && helper.isConnectedLive()) ||
                        (isBtStandaloneType(p) && isBtPrinterReachable(p));

                    PrinterSettingsDialog dialog = new PrinterSettingsDialog(getContext(), p, base, printerAlive);
                    dialog.setOnPrinterChangedListener(new PrinterSettingsDialog.OnPrinterChangedListener() {
                        @Override
                        public void onPrinterSaved() { setData(); }
                        @Override
                        public void onPrinterDeleted() { setData(); }
                    });
                    dialog.setOnTestPrintListener(new PrinterSettingsDialog.OnTestPrintListener() {
                        @Override
                        public void onTestPrint(Runnable onComplete) { onDemoPrintClick(p, i, onComplete); }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Sizes the terminal list to its rows and redraws it. For the three fixed rows at density 2:
     * (3 × 74 + 80) × 2 + 0.5 = 604.5, which truncates to 604 px; each LOG row adds 148 px.
     */
    private void updatePtListView() {
        float d = getContext().getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = payment_terminal_listview.getLayoutParams();
        params.height = (int) ((ptLines.size() * 74 + 80) * d + 0.5f);
        adapter.setData(ptLines);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void SendMessage(String msg) {
        try {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException npe) {
            Sentry.captureException(npe);
        }
    }

    /**
     * The order, invoice, customer, transaction and batch callbacks from Base and the drivers have
     * no effect on this screen and are left empty.
     */
    @Override
    public void UpdateOrder(Orders orders) {
    }

    @Override
    public void OrderPrinted(Orders orders, int status, String message) {
    }

    @Override
    public void FinishOrder(Object o) {
    }

    @Override
    public void PaymentFailure(String message, PaymentsInOrders payment) {
        terminalInProgress = false;
        ptLines.add(new LineModel("LOG", message));
        updatePtListView();
    }

    @Override
    public void TransactionNotSend(Object o, String err) {

    }

    @Override
    public void FinishTransaction(Object o) {
    }

    @Override
    public void onTerminalMessage(String message) {
    }

    @Override
    public void onLogReceiver(String message) {
        terminalInProgress = false;
        ptLines.add(new LineModel("LOG", message));
        updatePtListView();
    }

    @Override
    public void UpdateCustomer(Customers customers) {
    }

    @Override
    public void CancalInvoice(boolean vst) {
    }

    @Override
    public void onSuccessCloseBatch() {
    }

    @Override
    public void message(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void verified() {
        if (verifyDialog != null) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.TerminalVerified), Toast.LENGTH_SHORT).show();
            initPaymentTerminal();
            verifyDialog.dismiss();
        }
    }

    @Override
    public void needTeyaVerify(DeviceVerificationResponse deviceVerificationResponse) {
        verifyDialog = new VerifyDialog(getContext(), teyaPay, deviceVerificationResponse);
        verifyDialog.show();
    }

    @Override
    public void selectStore(StoresResponse storesResponse) {
        List<StoresStoreResponse> response = storesResponse.getStores();
        List<String> storeNames = new ArrayList<>();
        for(StoresStoreResponse storesStoreResponse : response) {
            storeNames.add(storesStoreResponse.getName());
        }
        ListDialog<StoresStoreResponse> listDialog = new ListDialog<>(getActivity(), response, storeNames, "Vyberte provozovnu", (storesStoreResponse) -> {
            teyaPay.selectTerminal(storesStoreResponse.getId());
            Toast.makeText(getActivity(), "ID: " + storesStoreResponse.getName(), Toast.LENGTH_SHORT).show();
        });
        listDialog.show();
        // This refresh runs as soon as the list is shown, not after a pick.
        initPaymentTerminal();
    }

    @Override
    public void selectTerminal(TerminalsResponse terminalsResponse) {
        List<TerminalsTerminalResponse> terminalsResponses = terminalsResponse.getTerminals();
        List<String> storeNames = new ArrayList<>();
        for(TerminalsTerminalResponse terminalsTerminalResponse : terminalsResponses) {
            storeNames.add(terminalsTerminalResponse.getTerminalName() + " S/N:" + terminalsTerminalResponse.getSerialNumber());
        }
        ListDialog<TerminalsTerminalResponse> listDialog = new ListDialog<>(getActivity(), terminalsResponses, storeNames, "Vyberte terminal", (TerminalsTerminalResponse terminalsTerminalResponses) -> {
            TeyaPreferences preferences = new TeyaPreferences(getActivity());
            // Saving the terminal id is what later makes initPaymentTerminal label the button
            // "Změnit terminál".
            preferences.saveTerminalId(terminalsTerminalResponses.getTerminalId());
            Toast.makeText(getActivity(), "ID: " + terminalsTerminalResponses.getTerminalName(), Toast.LENGTH_SHORT).show();
        });
        listDialog.show();
        initPaymentTerminal();
    }

    @Override
    public void GPEResponse(PaymentsInOrders payment) {
        terminalInProgress = false;
    }

    /**
     * Every GPE message is logged and ends the pending command. The last message is split on the
     * control character with code 28. Each segment starting with 't' is printed without that
     * letter, and characters 5 to 12 of the first segment are passed as the second argument. For a
     * first segment "ABCDE12345678XY" that argument is "12345678". Empty segments are skipped. A
     * first segment that is too short throws, which ends the loop, and the message is only
     * reported to Sentry.
     */
    @Override
    public void GPEMessage(String message, boolean lastMessage) {
        terminalInProgress = false;
        ptLines.add(new LineModel("LOG", message));
        updatePtListView();
        // Only the final message of a GPE exchange is parsed for printable receipt segments;
        // earlier ones are just logged.
        if (lastMessage) {
            try {
                String[] parts = message.split(Character.toString((char) 28));
                for (String part : parts) {
                    if (!part.isEmpty() && part.charAt(0) == 't') {
                        base.PrintText(Utils.fixGPEString(part.substring(1), parts[0].substring(5, 13)));
                    }
                }
            } catch (Exception ex) {
                Sentry.captureMessage("GPE failure" + message);
            }
        }
    }

    @Override
    public void ReorderItem() {
    }

    @Override
    public void AdditionalMessage(String message) {
    }

    @Override
    public void FinishEET(Orders orders) {
    }

    protected void weightStart() {
        // The first poll happens after 100 ms, and each run schedules the next one.
        weightHandler.postDelayed(weightRunnable, 100);
    }

    protected void weightStop() {
        // Removes the pending poll; since each poll schedules the next, this ends the loop.
        weightHandler.removeCallbacks(weightRunnable);
    }

    /**
     * Prints a test page on a background thread and reports the result as a toast on the UI
     * thread, then refreshes the list so the status reflects the attempt. The index argument is
     * not read here.
     */
    public void onDemoPrintClick(Printers printer, int index, Runnable onComplete) {
        if (demoPrintInProgress) {
            Toast.makeText(getActivity(), "Počkejte na dokončení předchozího tisku", Toast.LENGTH_SHORT).show();
            // A refused request still runs onComplete, so the calling dialog is not left waiting.
            if (onComplete != null) onComplete.run();
            return;
        }
        demoPrintInProgress = true;

        // Check for existing live connection
        MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
        PrintersHelper existingHelper = null;
        // The same target-to-helper mapping as setData; targets other than receipt, kitchen and
        // bar take the new-connection path below.
        switch (printer.getClip_to()) {
            case Constant.PRINTER_RECEIPT: existingHelper = activity.getPrinterForInvoice(); break;
            case Constant.PRINTER_KITCHEN: existingHelper = activity.getPrinterForKitchen(); break;
            case Constant.PRINTER_BAR: existingHelper = activity.getPrinterForBar(); break;
        }

        // Reuses the activity's live connection and leaves it open afterwards, because the
        // activity keeps using that helper for real printing.
        if (existingHelper != null) {
            // Use existing connection, don't destroy it
            final PrintersHelper printHelper = existingHelper;
            new Thread(() -> {
                boolean success = false;
                String errorMsg = null;
                try {
                    // Connects only when needed, then checks again, because connectSafe may fail
                    // without throwing.
                    if (!printHelper.isConnect()) {
                        printHelper.connectSafe();
                    }
                    if (printHelper.isConnect()) {
                        success = printHelper.printDemo();
                        if (!success) errorMsg = "Tisk selhal";
                    } else {
                        errorMsg = "Nelze se připojit k tiskárně";
                    }
                } catch (Exception ex) {
                    errorMsg = "Chyba: " + ex.getMessage();
                    Sentry.captureException(ex);
                }

                final boolean result = success;
                final String finalError = errorMsg;
                // The outcome is shown only while the fragment is still attached; the flag,
                // onComplete and the toast are all handled in this UI-thread block.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        demoPrintInProgress = false;
                        if (onComplete != null) onComplete.run();
                        Toast.makeText(getActivity(), result ? "Testovací tisk proběhl úspěšně" : finalError, Toast.LENGTH_LONG).show();
                        setData();
                    });
                }
            }).start();
        } else {
            // Fallback to new connection
            final PrintersHelper newHelper = new PrintersHelper(printer, getActivity());
            // The listener ignores every event, so the temporary connection raises no messages or
            // snackbars on the screen.
            newHelper.setOnExecuteListner(new PrintersHelper.EpsonInterface() {
                @Override public void printerMessage(String message) {}
                @Override public void printerConnected(String message, Printers p) {}
                @Override public void printerDisconnected(String message, Printers p) {}
                @Override public void EpsonCloseSnack() {}
                @Override public void EpsonSnack(String message) {}
            });

            new Thread(() -> {
                boolean success = false;
                String errorMsg = null;
                try {
                    if (newHelper.connect()) {
                        success = newHelper.printDemo();
                        if (!success) errorMsg = "Tisk selhal";
                    } else {
                        errorMsg = "Nelze se připojit k tiskárně";
                    }
                } catch (Exception ex) {
                    errorMsg = "Chyba: " + ex.getMessage();
                    Sentry.captureException(ex);
                } finally {
                    // The temporary helper is always destroyed, even after a failed connect or an
                    // exception, and a failure while destroying it is ignored so the result is
                    // still reported.
                    try {
                        newHelper.destroy();
                    } catch (Exception ignored) {}
                }

                final boolean result = success;
                final String finalError = errorMsg;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        demoPrintInProgress = false;
                        if (onComplete != null) onComplete.run();
                        Toast.makeText(getActivity(), result ? "Testovací tisk proběhl úspěšně" : finalError, Toast.LENGTH_LONG).show();
                        setData();
                    });
                }
            }).start();
        }
    }

    private boolean isBtStandaloneType(Printers printer) {
        // Matches exactly two model names, case-sensitively; a null model gives false because
        // equals is called on the literal.
        String model = printer.getPrinter_model();
        return "BT Standalone".equals(model) || "Welrario BT".equals(model);
    }

    private boolean isBtPrinterReachable(Printers printer) {
        return false;
    }

    @Override
    public void onModelListClick(LineModel model) {
        InfoDialog infoDialog = new InfoDialog(getContext());
        switch (model.getId()) {
            case 1:
                // Opens the system Wi-Fi settings and, over the returning screen, shows
                // instructions for setting a static address.
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                infoDialog.setType(106);
                infoDialog.setTitle("How to set static IP Address");
                infoDialog.setMessage(getResources().getString(R.string.HowToSetIpAddress));
                infoDialog.show();
                break;
            case 2:
                // Edits the terminal IP with the port field hidden; the value is saved through
                // Base and the rows are rebuilt to show it.
                MaterialDialog dialog =
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.PaymentTerminl)
                                .customView(R.layout.dialog_payment_terminal, true)
                                .positiveText(R.string.Ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        EditText ipAddress = (EditText) dialog.findViewById(R.id.ipaddress);
                                        base.setPaymentTerminalIP(ipAddress.getText().toString());
                                        initPaymentTerminal();
                                    }
                                })
                                .build();
                View view = dialog.getCustomView();
                EditText ipAddress = (EditText) view.findViewById(R.id.ipaddress);
                // Prefilled with the current terminal IP from Base so the user edits rather than
                // retypes it.
                ipAddress.setText(String.valueOf(base.getPaymentTerminalIP()));
                EditText port = (EditText) view.findViewById(R.id.port);
                port.setVisibility(View.GONE);
                dialog.show();
                break;
            case 3:
                // Edits the terminal port with the IP field hidden, using the same dialog layout
                // as the IP row.
                dialog =
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.PaymentTerminl)
                                .customView(R.layout.dialog_payment_terminal, true)
                                .positiveText(R.string.Ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        EditText port = (EditText) dialog.findViewById(R.id.port);
                                        // Non-numeric input only shows a toast and keeps the old
                                        // port, but the rows are still rebuilt afterwards.
                                        try {
                                            base.setPaymentTerminalPort(Integer.valueOf(port.getText().toString()));
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(getActivity(), "Neplatný port", Toast.LENGTH_SHORT).show();
                                        }
                                        initPaymentTerminal();
                                    }
                                })
                                .build();
                view = dialog.getCustomView();
                ipAddress = (EditText) view.findViewById(R.id.ipaddress);
                ipAddress.setVisibility(View.GONE);
                port = (EditText) view.findViewById(R.id.port);
                // Prefilled with the current port from Base so the user edits rather than retypes
                // it.
                port.setText(String.valueOf(base.getPaymentTerminalPort()));
                dialog.show();
                break;
            default:
                infoDialog.setType(106);
                infoDialog.setTitle(model.getName());
                infoDialog.setMessage(model.getCollected());
                infoDialog.show();
                break;
        }
    }
}
