/*
 * Builds a sales report for today, a picked date range or a cash shift, and can print it on the
 * receipt printer. When the back office is reachable, GetReport runs getReport on a background
 * thread, then spins until the Retrofit callback has filled the static report lists and totals,
 * rebuilt every list card and cleared working. Otherwise offlineData sums local Orders rows. Menu
 * actions and the date callbacks change dateSqlStart, dateSqlEnd or currentShift and start a new
 * GetReport. print reads the lists and totals from whichever load finished last, so a report
 * should be loaded before printing.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.EposException;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.ListViewAdapterSales;
import cz.welrario.pos.adapter.ListViewAdapterSalesTaxes;
import cz.welrario.pos.adapter.RevenuesTaxesListAdapter;
import cz.welrario.pos.dialog.FancyDialog;
import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Report;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TaxReport;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.translate.Localization;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements FancyDialog.FancyDialogInterface so it can be passed as the listener to the
 * InfoDialog shown on a failed request; its secondary-button handler at the end of the class
 * reruns the report.
 */
public class salesFragment extends Fragment implements FancyDialog.FancyDialogInterface {

  /**
   * Passed as the preferences name when onCreateView reads the printer address, model and device
   * type.
   */
  private static final String SETTINGS = null;
  public static Context context;
  public String date = null;
  boolean scaleIsConnected = false;
  JSONParser jParser = new JSONParser();
  /**
   * Static, so it holds the view of the most recently created instance; GetReport, the response
   * callback and offlineData all look up their widgets through it.
   */
  static View rootView;
  String printer_connectivity = null;
  String printer_model = null;
  int printer_devtype = 0;
  /**
   * Epoch-millisecond bounds of the report period. Offline queries compare them inclusively with
   * date_of_last_changed, GetReport formats them into the request, and print treats a non-positive
   * end as an ongoing period.
   */
  public long dateSqlStart;
  public long dateSqlEnd;
  SharedPreferences preferences;
  /**
   * Kept between calls: onDateSet changes only the date fields and onTimeSet only hour, minute and
   * millisecond, so whatever fields they leave alone keep their earlier values. The date-range
   * picker handler uses its own local calendars and does not touch these.
   */
  Calendar rangeStart = Calendar.getInstance();
  Calendar rangeEnd = Calendar.getInstance();
  /**
   * Null unless the shift module is active and a shift was found or picked. When set, it switches
   * the menu to the shift variant, adds shiftId to the request, seeds the cash total with the
   * opening amount, and makes offlineData filter orders by shift.
   */
  Shifts currentShift = null;
  /**
   * Created only when checkConsistent finds waiting orders; onDestroyView clears its queue so
   * polling stops with the view.
   */
  protected Handler handler;
  protected CardView cardViewInfoBar;
  protected TextView infoBarText;

  private boolean isDestroyed = false;
  /**
   * Cleared by the response callback, by onFailure and by onDestroyView, and read by the spin loop
   * in GetReport.doInBackground on another thread; volatile makes that loop see the change.
   */
  private volatile boolean working = true;
  /**
   * Totals from the last load. Online, they are all read from the response's data object.
   * offlineData recalculates only total_collected, tax_total and transactions, so total_net_sales,
   * returns, cash_tenders and the loyalty counts keep their values from an earlier online load,
   * and print uses them as they are.
   */
  private double total_collected = 0;
  private double total_eet_net_sales = 0;
  private double total_net_sales = 0;
  private double returns = 0;
  private double tax_total = 0;
  private int rewards_given = 0;
  private int stamps_given = 0;
  private double loyalty_total_sale = 0;
  private double cash_tenders = 0;
  private int transactions = 0;
  /**
   * Saved in onCreateOptionsMenu so the shift-selection dialog can retitle the report item
   * afterwards.
   */
  private Menu menu = null;

  static ListViewAdapterSales revenuesPaymentsListAdapter;
  static ListView revenuesPaymentsListview;

  static RevenuesTaxesListAdapter revenuesTaxesListAdapter;
  static ListView revenuesTaxesListview;
  /**
   * Static row lists shared by every instance. Each online load clears and refills all of the
   * Report lists except ordersData. offlineData clears only report, payments, taxes and
   * ordersData. print walks them in this state, so printed sections match the most recent load.
   */
  static ArrayList<Report> report = new ArrayList<Report>();
  static ArrayList<Report> payments = new ArrayList<Report>();
  static ArrayList<TaxReport> taxes = new ArrayList<TaxReport>();
  static ArrayList<Report> items = new ArrayList<Report>();
  static ArrayList<Report> deprecated = new ArrayList<Report>();
  static ArrayList<Report> categories = new ArrayList<Report>();
  static ArrayList<Report> suppliers = new ArrayList<Report>();
  static ArrayList<Report> shift = new ArrayList<>();
  static ArrayList<Report> printers = new ArrayList<>();
  static ArrayList<Report> payinspayouts = new ArrayList<>();
  static ArrayList<Orders> ordersData = new ArrayList<Orders>();

  /**
   * Created in onCreateView from the activity; queries, money formatting, module flags, the API
   * service and the auth token all come through it, so it must exist before offlineData or
   * GetReport runs.
   */
  private Base base;

  private LineChart chart;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.sales_fragment, container, false);
    base = new Base(getActivity(), "SalesFragment");

    // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
    // fragment.
    setHasOptionsMenu(true);

    // These printer settings are read here but print itself gets its printer from the activity's
    // getPrinterForInvoice.
    SharedPreferences printer_settings = getActivity().getSharedPreferences(SETTINGS, 0);
    printer_connectivity = printer_settings.getString("printer_address", null);
    printer_model = printer_settings.getString("printer_model", null);
    printer_devtype = printer_settings.getInt("printer_devtype", 0);
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    dateSqlStart = System.currentTimeMillis();
    dateSqlEnd = System.currentTimeMillis();

    // Stretches the current instant to the whole local day: a call at 14:30 gives a start of
    // 00:00:00.000 and an end of 23:59:59.999 on the same day, so the inclusive comparisons in the
    // queries cover every order of that day.
    Timestamp timestamp = new Timestamp(dateSqlStart);
    rangeStart.setTime(timestamp);
    rangeStart.set(Calendar.HOUR_OF_DAY, 0);
    rangeStart.set(Calendar.MINUTE, 0);
    rangeStart.set(Calendar.SECOND, 0);
    rangeStart.set(Calendar.MILLISECOND, 0);

    rangeEnd.setTime(timestamp);
    rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
    rangeEnd.set(Calendar.MINUTE, 59);
    rangeEnd.set(Calendar.SECOND, 59);
    rangeEnd.set(Calendar.MILLISECOND, 999);

    dateSqlStart = rangeStart.getTimeInMillis();
    dateSqlEnd = rangeEnd.getTimeInMillis();

    // With the shift module on, the fragment must have been given arguments, because getArguments
    // is dereferenced without a check. A non-zero shift_id argument picks that shift by cloudId.
    // Otherwise, the local shift with the latest startTime is used.
    if (base.isActiveShiftModule()) {
      Bundle bundle = getArguments();
      if (bundle.getLong("shift_id") != 0) {
        currentShift = new Select().from(Shifts.class).where("cloudId=?", bundle.getLong("shift_id")).executeSingle();
      } else {
        currentShift = new Select().from(Shifts.class).where("local = 1").orderBy("startTime DESC").executeSingle();
      }
      // The shift's own start and end replace today's range. For a shift that is still open, the
      // end is not positive, which the menu and print show as ongoing.
      if (currentShift != null) {
        dateSqlStart = currentShift.getStartTime();
        dateSqlEnd = currentShift.getEndTime();
      }
    }

    // Catching here keeps a failure of the waiting-orders check from stopping the report load
    // below; it is only reported to Sentry.
    try {
      checkConsistent();
    } catch (Exception e) {
      Sentry.captureException(e);
    }

    // Uses the server report when the application says the back office is online; the string
    // passed in is the message for the case where it is not. Otherwise, the reduced local report
    // is built at once on the main thread.
    if (((MyApplication) getActivity().getApplicationContext()).isBackoffice_online(getActivity(), getActivity().getResources().getString(R.string.ReportCannotDownloadFromBo))) {
      new GetReport().execute();
    } else {
      offlineData();
    }

    return rootView;
  }

  /**
   * Hides the info bar, then shows it with the count when the host activity reports orders still
   * waiting. A runnable re-checks every second and updates the count. When the count reaches zero,
   * it hides the bar, reloads the report so those orders are included, and stops re-posting
   * itself.
   */
  private void checkConsistent() {
    cardViewInfoBar = rootView.findViewById(R.id.infobar);
    infoBarText = rootView.findViewById(R.id.infoBarText);
    cardViewInfoBar.setVisibility(View.GONE);
    // The cast requires the host to be MainBackofficeActivity; any other host throws here, which
    // onCreateView catches.
    int wait = ((MainBackofficeActivity) requireActivity()).getOrdersWithWait();
    if (wait > 0) {
      infoBarText.setText(getActivity().getResources().getString(R.string.SalesFragmentInfoBar, String.valueOf(wait)));
      cardViewInfoBar.setVisibility(View.VISIBLE);

      handler = new Handler();
      Runnable r = new Runnable() {
        @Override
        public void run() {
          // Any exception, including the IllegalStateException from requireActivity once the
          // fragment is detached, ends the loop silently because the runnable is then not
          // re-posted.
          try {
            if (((MainBackofficeActivity) requireActivity()).getOrdersWithWait() == 0) {
              cardViewInfoBar.setVisibility(View.GONE);
              new GetReport().execute();
            } else {
              infoBarText.setText(getActivity().getResources().getString(R.string.SalesFragmentInfoBar, String.valueOf(((MainBackofficeActivity) requireActivity()).getOrdersWithWait())));
              handler.postDelayed(this, 1000);
            }
          } catch (Exception e) {

          }
        }
      };

      handler.postDelayed(r, 1000);

    }

  }

  /**
   * Builds the report from local orders without the back office. Orders with status 1 are counted
   * as transactions, and orders with status 1 and status 3 are summed into the totals. It then
   * fills the summary, payment and tax lists and binds them to their list views without resizing
   * or re-showing the cards.
   */
  private void offlineData() {
    List<Orders> orders;
    List<Orders> orders_material;
    report.clear();
    payments.clear();
    taxes.clear();
    ordersData.clear();
    // In shift mode, orders are matched by the local id of currentShift; otherwise, by
    // date_of_last_changed within the inclusive period.
    if (base.isActiveShiftModule()) {
      orders = new Select().from(Orders.class).where("status=1 AND shift = '" + (currentShift != null ? currentShift.getId() : null) + "'").execute();
      orders_material = new Select().from(Orders.class).where("status=3 AND shift = '" + (currentShift != null ? currentShift.getId() : null) + "'").execute();
    } else {
      orders = new Select().from(Orders.class).where("status=1 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + dateSqlEnd + "'").orderBy("date_of_last_changed DESC").execute();
      orders_material = new Select().from(Orders.class).where("status=3 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + dateSqlEnd + "'").orderBy("date_of_last_changed DESC").execute();
    }
    total_collected = 0;
    tax_total = 0;
    // Only status-1 orders are counted, while both order sets add to the totals. For example, five
    // status-1 orders worth 500 and one status-3 order worth 50 give 5 transactions and a total of
    // 550.
    transactions = orders.size();
    for (Orders order : orders) {
      tax_total = tax_total + order.getTaxTotal();
      total_collected = total_collected + order.getCostTotal();
    }
    for (Orders order : orders_material) {
      tax_total = tax_total + order.getTaxTotal();
      total_collected = total_collected + order.getCostTotal();
    }

    report.add(new Report(getActivity().getResources().getString(R.string.TaxTotal), base.showMoneyNice(tax_total), ""));
    report.add(new Report(getResources().getString(R.string.TotalSales), base.showMoneyNice(total_collected), ""));
    TextView tv_net_sales = rootView.findViewById(R.id.net_sales);
    // Written as the raw double text, such as 550.0, not through showMoneyNice as the online path
    // does.
    tv_net_sales.setText(String.valueOf(total_collected));
    TextView tv_transactions = rootView.findViewById(R.id.transactions);
    tv_transactions.setText(String.valueOf(transactions));

    // For each payment option matching the "used" condition, sums the status-1 orders with that
    // payment_option cloudId. This query always uses the date range, even in shift mode.
    List<PaymentOptions> paymentOptions = new Select().from(PaymentOptions.class).where("used").execute();
    double spent = 0;
    for (PaymentOptions po : paymentOptions) {
      // Reset for each option so every row holds only that option's sum.
      spent = 0;
      for (Orders ord : new Select().from(Orders.class).where("payment_option=?", po.getCloudId()).where("status=1 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + dateSqlEnd + "'").orderBy("date_of_last_changed DESC").<Orders>execute()) {
        spent = spent + ord.getCostTotal();
      }
      payments.add(new Report(po.getName(), base.showMoneyNice(spent), ""));
    }
    List<Taxes> t = new Select().from(Taxes.class).where("used").execute();
    double tax_sale = 0;
    double base_sale = 0;
    double tax_collected = 0;
    // Header row added first, so the tax list always holds at least one entry after a load and
    // print's size check on taxes always passes.
    taxes.add(new TaxReport(getResources().getString(R.string.TaxRate), getResources().getString(R.string.TaxBase), getResources().getString(R.string.Tax), getResources().getString(R.string.TaxSale)));
    for (Taxes tax : t) {
      tax_sale = 0;
      base_sale = 0;
      tax_collected = 0;
      // Re-queries every status-1 order in the range once per tax, so the work grows with taxes
      // times orders. Each order contributes its per-tax values from getTaxTotalByTax and
      // getZakladTotalByTax.
      for (Orders ord : new Select().from(Orders.class).where("status=1 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + dateSqlEnd + "'").orderBy("date_of_last_changed DESC").<Orders>execute()) {
        tax_sale = tax_sale + ord.getTaxTotalByTax(tax);
        // The difference between the two per-tax values. For example, 121 and 100 add 21 here.
        base_sale = base_sale + ord.getTaxTotalByTax(tax) - ord.getZakladTotalByTax(tax);
        tax_collected = tax_collected + ord.getZakladTotalByTax(tax);
      }
      // Following the header order, the getZakladTotalByTax sum goes under TaxBase, the difference
      // under Tax, and the getTaxTotalByTax sum under TaxSale.
      taxes.add(new TaxReport(tax.getName(), base.showMoneyNice(tax_collected), base.showMoneyNice(base_sale), base.showMoneyNice(tax_sale)));
    }
    // listView is an instance of ListView
    ListView listView = (ListView) rootView.findViewById(R.id.listViewReport);
    // A new adapter is built on the shared list for every load instead of updating the old one.
    ListViewAdapterSales adapterSales = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, report);
    adapterSales.notifyDataSetChanged();

    listView.setAdapter(adapterSales);

    // listView is an instance of ListView
    ListView listViewPayments = (ListView) rootView.findViewById(R.id.listviewPayments);
    ListViewAdapterSales adapterPaymentSales = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, payments);
    adapterPaymentSales.notifyDataSetChanged();

    listViewPayments.setAdapter(adapterPaymentSales);

    // listView is an instance of ListView
    ListView listViewTaxes = (ListView) rootView.findViewById(R.id.listviewTaxes);
    ListViewAdapterSalesTaxes adapterTaxesSales = new ListViewAdapterSalesTaxes(getActivity(), R.layout.listview_card_sales_tax, taxes);
    adapterTaxesSales.notifyDataSetChanged();

    listViewTaxes.setAdapter(adapterTaxesSales);


    // ListView for payinspayouts
    ListView listViewPayInsPayOuts = (ListView) rootView.findViewById(R.id.listviewPayInsPayOuts);
    // payinspayouts is not cleared by offlineData, so this list shows the entries left from the
    // last online load, or none.
    ListViewAdapterSales adapterPayInsPayouts = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales,payinspayouts);
    adapterPayInsPayouts.notifyDataSetChanged();

    listViewPayInsPayOuts.setAdapter(adapterPayInsPayouts);

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Cleared first so items from the host or an earlier inflation are not duplicated.
    menu.clear();
    /*
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    if (currentShift == null) {
      inflater.inflate(R.menu.menu_day_sale, menu);
    } else {
      inflater.inflate(R.menu.menu_day_sale_shift, menu);
      SimpleDateFormat simpleDate = new SimpleDateFormat("dd.MM yyyy, HH:mm");
      String startingTimeAsString = simpleDate.format(new Date(currentShift.getStartTime()));
      MenuItem item = menu.findItem(R.id.report);
      item.setTitle(R.string.Ongoing);
      if (currentShift.getEndTime() > 0) {
        String endingTimeAsString = simpleDate.format(new Date(currentShift.getEndTime()));
        item.setTitle(startingTimeAsString + " - " + endingTimeAsString);
      }
    }

    this.menu = menu;

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection

    switch (item.getItemId()) {
      case R.id.daterange:

        // Lets the user pick a day range. The chosen days are stretched to full local days and a
        // new load is started. currentShift is left as it is, so a loaded shift's id is still sent
        // with the new range.
        MaterialDatePicker.Builder dateRangePicker = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText(getActivity().getResources().getString(R.string.SelectDateRangeForReport))
            .setPositiveButtonText(getActivity().getResources().getString(R.string.Show))
            .setTheme(R.style.ThemeOverlay_App_DatePicker);

        final MaterialDatePicker materialDatePicker = dateRangePicker.build();

        materialDatePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
          @Override
          public void onPositiveButtonClick(Object selection) {
            // The selection is a pair of start and end day values in milliseconds, and the handler
            // reads them as dates.
            Pair<Long, Long> selectedDates = (Pair<Long, Long>) selection;
            final Date rangeDateStart = new Date(selectedDates.first);
            // Local calendars shadow the rangeStart and rangeEnd fields, so only dateSqlStart and
            // dateSqlEnd change here.
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.setTime(rangeDateStart);
            rangeStart.set(Calendar.HOUR_OF_DAY, 0);
            rangeStart.set(Calendar.MINUTE, 0);
            rangeStart.set(Calendar.SECOND, 0);
            rangeStart.set(Calendar.MILLISECOND, 0);


            final Date rangeDateEnd = new Date(selectedDates.second);
            Calendar rangeEnd = Calendar.getInstance();
            rangeEnd.setTime(rangeDateEnd);
            rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
            rangeEnd.set(Calendar.MINUTE, 59);
            rangeEnd.set(Calendar.SECOND, 59);
            rangeEnd.set(Calendar.MILLISECOND, 999);

            dateSqlStart = rangeStart.getTimeInMillis();
            dateSqlEnd = rangeEnd.getTimeInMillis();

            new GetReport().execute();
          }


        });

        materialDatePicker.show(getActivity().getSupportFragmentManager(), "DATE_PICKER_RANGE");

        return true;

      case R.id.print:
        print();
        return true;
      case R.id.report:
        // Offers the ten latest local shifts. Labels and Shifts objects are added in the same
        // order to two parallel lists, so the dialog's position indexes both.
        ArrayList shifts = new ArrayList();
        ArrayList list = new ArrayList();
        List<Shifts> shiftsList = new Select().from(Shifts.class).orderBy("startTime DESC").limit(10).where("local = 1").execute();
        for (Shifts shiftItem : shiftsList) {
          SimpleDateFormat simpleDate = new SimpleDateFormat("dd.MM yyyy, HH:mm");
          String startingTimeAsString = simpleDate.format(new Date(shiftItem.getStartTime()));
          if (shiftItem.getEndTime() > 0) {
            String endingTimeAsString = simpleDate.format(new Date(shiftItem.getEndTime()));
            list.add(startingTimeAsString + " - " + endingTimeAsString);
          } else {
            list.add(getActivity().getResources().getString(R.string.Ongoing));
          }
          shifts.add(shiftItem);
        }

        new MaterialDialog.Builder(getActivity())
            .title(R.string.Shifts)
            .items(list)
            .canceledOnTouchOutside(true)
            .itemsCallback(new MaterialDialog.ListCallback() {
              @Override
              public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                // The chosen shift is reloaded by cloudId, and its start and end become the period
                // before the report reloads. The menu title is then updated the same way
                // onCreateOptionsMenu does, which needs the saved menu.
                Shifts shiftItem = (Shifts) shifts.get(position);

                currentShift = new Select().from(Shifts.class).where("cloudId=?", shiftItem.getCloudId()).executeSingle();
                dateSqlStart = currentShift.getStartTime();
                dateSqlEnd = currentShift.getEndTime();
                new GetReport().execute();


                SimpleDateFormat simpleDate = new SimpleDateFormat("dd.MM yyyy, HH:mm");
                String startingTimeAsString = simpleDate.format(new Date(currentShift.getStartTime()));
                MenuItem menuItem = menu.findItem(R.id.report);
                menuItem.setTitle(R.string.Ongoing);
                if (currentShift.getEndTime() > 0) {
                  String endingTimeAsString = simpleDate.format(new Date(currentShift.getEndTime()));
                  menuItem.setTitle(startingTimeAsString + " - " + endingTimeAsString);
                }
              }
            })
            .show();

        return true;
      case R.id.sync:
        new GetReport().execute();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  /**
   * Prints the loaded report as a receipt. It first refreshes the store and ticket settings in
   * Base's static fields from the default preferences, then writes a header, the time range, the
   * totals, each non-empty section, and a printed-at line. Printer errors are reported to Sentry
   * and shown in a toast.
   */
  public void print() {

    Localization localisations = new Localization(getActivity(), base.getLanguageCode());

    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    Base.cPref_ticket_street = preferences.getString("pref_ticket_street", null);
    Base.cPref_ticket_name = preferences.getString("pref_ticket_name", null);
    Base.cPref_ticket_operator = preferences.getString("pref_ticket_operator", "");
    Base.cPref_ticket_city = preferences.getString("pref_ticket_city", null);
    Base.cPref_ticket_postcode = preferences.getString("pref_ticket_postcode", null);
    Base.cPref_ticket_telephone = preferences.getString("pref_ticket_telephone", "");
    Base.cPref_ticket_email = preferences.getString("pref_ticket_email", "");
    Base.cPref_ticket_website = preferences.getString("pref_ticket_website", "");
    Base.cPref_ticket_ic = preferences.getString("pref_ticket_ic", "");
    Base.cPref_ticket_dic = preferences.getString("pref_ticket_dic", "");
    Base.cPref_ticket_footer_text = preferences.getString("pref_ticket_footer_text", "");
    Base.cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
    Base.cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
    Base.cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
    Base.cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
    Base.cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);

    // The settings above are loaded even when no printer is set; that case returns after a toast,
    // before anything is sent.
    PrintersHelper printer = ((MainBackofficeActivity) getActivity()).getPrinterForInvoice();

    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM yyyy, HH:mm");
    String startingTimeAsString = "";
    startingTimeAsString = formatter.format(new Date(dateSqlStart));
    // A non-positive end, as for an ongoing shift, prints the Ongoing text in place of an end
    // time.
    String endingTimeAsString = getActivity().getResources().getString(R.string.Ongoing);
    if (dateSqlEnd > 0) {
      endingTimeAsString = formatter.format(new Date(dateSqlEnd));
    }


    if (printer == null) {
      Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.PrinterIsNotSet), Toast.LENGTH_SHORT).show();
      return;
    }

    try {
      printer.startPrintPrinter();
      printer.setCenterAlign();
      printer.addStoreHeader(localisations);


      printer.addLineDash();
      printer.addText("\n" + getResources().getString(R.string.Report) + ": " + startingTimeAsString + " - " + endingTimeAsString + "\n");
      printer.addLineDash();
      printer.setLeftAlign();
      // The Sales line prints total_net_sales, which only an online load sets, and the cash line
      // prints the expected cash computed in the response callback.
      printer.addDoubleRowText(getActivity().getResources().getString(R.string.Sales), base.showMoneyNice(total_net_sales));
      printer.addDoubleRowText(getActivity().getResources().getString(R.string.NumberTransactions), String.valueOf(transactions));
      printer.addDoubleRowText(getActivity().getResources().getString(R.string.TaxTotal), base.showMoneyNice(tax_total));
      printer.addDoubleRowText(getActivity().getResources().getString(R.string.Returns), base.showMoneyNice(returns));
      printer.addDoubleRowText(getActivity().getResources().getString(R.string.CashTenders), base.showMoneyNice(cash_tenders));
      if (base.isActiveLoyaltyModule()) {
        printer.addDoubleRowText(getActivity().getResources().getString(R.string.rewards_given), String.valueOf(rewards_given));
        printer.addDoubleRowText(getActivity().getResources().getString(R.string.stamps_given), String.valueOf(stamps_given));
      }


      // The printer section ends with its own dash and is followed by the dash that opens the
      // payment section, so two dashes are printed when printer rows exist.
      if (printers.size() > 0) {
        printer.addLineDash();
        printer.addText(getActivity().getResources().getString(R.string.PerPrinters) + "\n");

        for (int i = 0; i < printers.size(); i++) {
          printer.addDoubleRowText(printers.get(i).getName(), printers.get(i).getCollected());
        }
        printer.addLineDash();
      }
      printer.addLineDash();
      printer.addText(getActivity().getResources().getString(R.string.PerPayments) + "\n");
      for (int i = 0; i < payments.size(); i++) {
        printer.addDoubleRowText(payments.get(i).getName(), payments.get(i).getCollected());
      }
      printer.addLineDash();


      if(taxes.size() > 0) {
        printer.addText(getActivity().getResources().getString(R.string.PerTaxes) + "\n");
        // Four-column rows; the first row is the header that every load adds, followed by one row
        // per tax.
        for (int i = 0; i < taxes.size(); i++)
          printer.addFourthRowText(taxes.get(i).getName(), taxes.get(i).getBase(), taxes.get(i).getTax(), taxes.get(i).getCollected());
        printer.addLineDash();
      }

      // Printed only when the pay-in/pay-out module is active, matching the card visibility rule
      // on screen.
      if (payinspayouts.size() > 0 && base.isActivePayinsPayoutModule()) {
        printer.addText(getActivity().getResources().getString(R.string.PerPayInPayOut) + "\n");
        for (int i = 0; i < payinspayouts.size(); i++) {
          printer.addDoubleRowText(payinspayouts.get(i).getName(), payinspayouts.get(i).getCollected());
        }
        printer.addLineDash();
      }

      // Each breakdown is printed only when its Base switch is on and the list is not empty. The
      // second line, such as 3x, is printed before the name.
      if(base.getReportByItems() && items.size() > 0) {
        printer.addText(getActivity().getResources().getString(R.string.PerItems) + "\n");
        for(int i = 0; i < items.size(); i++)
          printer.addDoubleRowText(items.get(i).getSecondLine() +" "+ items.get(i).getName(), items.get(i).getCollected());
        printer.addLineDash();
      }

      if(base.getReportByDeprecated() && deprecated.size() > 0) {
        printer.addText(getActivity().getResources().getString(R.string.PerDeprecated) + "\n");
        for(int i = 0; i < deprecated.size(); i++)
          printer.addDoubleRowText(deprecated.get(i).getSecondLine() +" "+ deprecated.get(i).getName(), deprecated.get(i).getCollected());
        printer.addLineDash();
      }

      if(base.getReportByCategories() && categories.size() > 0) {
        printer.addText(getActivity().getResources().getString(R.string.PerCategories) + "\n");
        for(int i = 0; i < categories.size(); i++)
          printer.addDoubleRowText(categories.get(i).getSecondLine() +" "+ categories.get(i).getName(), categories.get(i).getCollected());
        printer.addLineDash();
      }

      if(base.getReportBySuppliers() && suppliers.size() > 0) {
        printer.addText(getActivity().getResources().getString(R.string.PerSuppliers) + "\n");
        for(int i = 0; i < suppliers.size(); i++)
          printer.addDoubleRowText(suppliers.get(i).getSecondLine() +" "+ suppliers.get(i).getName(), suppliers.get(i).getCollected());
        printer.addLineDash();
      }

      if (shift.size() > 0) {
        printer.addText(getActivity().getResources().getString(R.string.Shift) + "\n");
        for (int i = 0; i < shift.size(); i++) {
          // Picks between addDoubleRowText and addDoubleRowTextSecond by comparing lengths. A
          // label longer than its value uses the first, and equal lengths use the second.
          if (shift.get(i).getName().length() > shift.get(i).getCollected().length()) {
            printer.addDoubleRowText(shift.get(i).getName(), shift.get(i).getCollected());
          } else {
            printer.addDoubleRowTextSecond(shift.get(i).getName(), shift.get(i).getCollected());
          }
        }
        printer.addLineDash();
      }
      printer.setCenterAlign();

      SimpleDateFormat printedAtFormat = new SimpleDateFormat("dd.MM yyyy, HH:mm");
      printer.addText("\n" + getActivity().getResources().getString(R.string.printedAt) + ": " + printedAtFormat.format(new Date()) + "\n");
      // Feed, cut, print and finish must follow all the add calls above, since the ticket is only
      // sent at print.
      printer.endPaper();
      printer.cutPaper();
      printer.print(null);
      printer.finishPrintPrinter();
    } catch (EposException | PrinterHelperException | IOException e) {
      Sentry.captureException(e);
      Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    isDestroyed = true;
  }

  /**
   * Sets the period's days from separate start and end parts. Months are zero-based as in
   * Calendar. The time of day already in rangeStart and rangeEnd is kept, so after onCreateView
   * the result spans from 00:00:00.000 on the first day to 23:59:59.999 on the last day.
   */
  public void onDateSet(int year, int month, int day, int yearTo, int monthTo, int dayTo) {

    rangeStart.set(Calendar.YEAR, year);
    rangeStart.set(Calendar.MONTH, month);
    rangeStart.set(Calendar.DAY_OF_MONTH, day);

    rangeEnd.set(Calendar.YEAR, yearTo);
    rangeEnd.set(Calendar.MONTH, monthTo);
    rangeEnd.set(Calendar.DAY_OF_MONTH, dayTo);

    dateSqlStart = rangeStart.getTimeInMillis();
    dateSqlEnd = rangeEnd.getTimeInMillis();

    new GetReport().execute();

  }

  /**
   * Replaces hour and minute and zeroes milliseconds, but leaves seconds untouched. After
   * onCreateView, an end of 18:30 therefore becomes 18:30:59.000 and a start of 08:00 becomes
   * 08:00:00.000.
   */
  public void onTimeSet(int hour, int min, int hourTo, int minTo) {

    rangeStart.set(Calendar.HOUR_OF_DAY, hour);
    rangeStart.set(Calendar.MINUTE, min);
    rangeStart.set(Calendar.MILLISECOND, 0);

    rangeEnd.set(Calendar.HOUR_OF_DAY, hourTo);
    rangeEnd.set(Calendar.MINUTE, minTo);
    rangeEnd.set(Calendar.MILLISECOND, 0);

    dateSqlStart = rangeStart.getTimeInMillis();
    dateSqlEnd = rangeEnd.getTimeInMillis();

    new GetReport().execute();

  }

  private void getReport(JsonObject shiftData) {

    Call<JsonObject> call = base.getInterfaceService().getReport(base.auth_token, base.device_id, ((MainBackofficeActivity) getActivity()) != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null ? ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getToken() : null, shiftData);

    call.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The response may arrive after the fragment has left its activity; returning here keeps
        // the views and resources from being touched. In that case, working is cleared later by
        // onDestroyView.
        if (!isAdded() || getActivity() == null) {
          return;
        }

        // For an unsuccessful HTTP response, the body is null; the dereference below then throws
        // and the final catch reports it and clears working.
        JsonObject result = response.body();
        try {
          // Only err equal to 0 is a usable report. Any other value just releases the waiting
          // task, leaving the lists and views from the previous load.
          if (result.get("err").getAsInt() == 0) {
            report.clear();
            payments.clear();
            taxes.clear();
            payinspayouts.clear();
            printers.clear();
            items.clear();
            deprecated.clear();
            categories.clear();
            suppliers.clear();
            shift.clear();

            JsonObject reportData = result.get("data").getAsJsonObject();

            // Every scalar falls back to 0 when the key is missing or JSON null, so a sparse data
            // object still renders.
            total_collected = reportData.has("total_collected") && !reportData.get("total_collected").isJsonNull() ? reportData.get("total_collected").getAsDouble() : 0;
            returns = reportData.has("total_returns") && !reportData.get("total_returns").isJsonNull() ? reportData.get("total_returns").getAsDouble() : 0;
            tax_total = reportData.has("total_tax") && !reportData.get("total_tax").isJsonNull() ? reportData.get("total_tax").getAsDouble() : 0;
            transactions = reportData.has("number_of_transactions") && !reportData.get("number_of_transactions").isJsonNull() ? reportData.get("number_of_transactions").getAsInt() : 0;
            total_net_sales = reportData.has("total_net_sales") && !reportData.get("total_net_sales").isJsonNull() ? reportData.get("total_net_sales").getAsDouble() : 0;
            total_eet_net_sales = reportData.has("total_eet_net_sales") && !reportData.get("total_eet_net_sales").isJsonNull() ? reportData.get("total_eet_net_sales").getAsDouble() : 0;

            rewards_given = reportData.has("rewards_given") && !reportData.get("rewards_given").isJsonNull() ? reportData.get("rewards_given").getAsInt() : 0;
            stamps_given = reportData.has("stamps_given") && !reportData.get("stamps_given").isJsonNull() ? reportData.get("stamps_given").getAsInt() : 0;
            loyalty_total_sale = reportData.has("loyalty_total_sale") && !reportData.get("loyalty_total_sale").isJsonNull() ? reportData.get("loyalty_total_sale").getAsDouble() : 0;

            // Expected cash in the drawer is the shift's opening amount, plus type 3 pay-ins,
            // minus pay-outs of types 1, 2, 4 and 5, plus the collected amount of payments flagged
            // cash_tenders, minus cash_sales_foreign_base. For example, 1000 + 200 − 50 + 3000 −
            // 300 gives 3850.
            cash_tenders = 0;
            if (currentShift != null) {
              cash_tenders += currentShift.getAmountOnOpen();
            }

            // The arrays read without a check here and below (payinpayout, payments, taxes,
            // printers, items, deprecated, categories, suppliers) must be present. If one is
            // missing, the outer catch ends the load with the lists only partly refilled and the
            // views not rebound.
            JsonArray payinsPayoutsjs = result.get("payinpayout").getAsJsonArray();

            for (int i = 0; i < payinsPayoutsjs.size(); i++) {
              JsonElement json = payinsPayoutsjs.get(i);
              // Each row uses the reason as its name, the formatted amount as its value, and the
              // type name as its second line.
              payinspayouts.add(new Report((json.getAsJsonObject().has("reason") && !json.getAsJsonObject().get("reason").isJsonNull()) ? json.getAsJsonObject().get("reason").getAsString() : "", base.showMoneyNice((json.getAsJsonObject().has("amount") && !json.getAsJsonObject().get("amount").isJsonNull()) ? json.getAsJsonObject().get("amount").getAsDouble() : 0), (json.getAsJsonObject().has("type_name") && !json.getAsJsonObject().get("type_name").isJsonNull()) ? json.getAsJsonObject().get("type_name").getAsString() : ""));

              // type 3 adds cash to the drawer, types 1, 2, 4 and 5 take it out
              int type = (json.getAsJsonObject().has("id") && !json.getAsJsonObject().get("id").isJsonNull()) ? json.getAsJsonObject().get("id").getAsInt() : -1;
              switch (type) {
                case 3:
                  cash_tenders += json.getAsJsonObject().get("amount").getAsDouble();
                  break;
                case 1:
                case 2:
                case 4:
                case 5:
                  cash_tenders -= json.getAsJsonObject().get("amount").getAsDouble();
                  break;
                default:
                  break;
              }
            }

            // The summary rows are added in this order, with the loyalty rows only when that
            // module is active. The cash row is appended later, after the payments have updated
            // the cash total.
            report.add(new Report(getResources().getString(R.string.TotalTransactions), String.valueOf(transactions),""));
            report.add(new Report(getResources().getString(R.string.TaxTotal), base.showMoneyNice(tax_total), ""));
            report.add(new Report(getResources().getString(R.string.TotalSales), base.showMoneyNice(total_collected), ""));
            report.add(new Report(getResources().getString(R.string.Returns), base.showMoneyNice(returns),""));

            if (base.isActiveLoyaltyModule()) {
              report.add(new Report(getResources().getString(R.string.rewards_given), String.valueOf(rewards_given),""));
              report.add(new Report(getResources().getString(R.string.stamps_given), String.valueOf(stamps_given),""));
            }

            TextView tv_net_sales = rootView.findViewById(R.id.net_sales);
            tv_net_sales.setText(base.showMoneyNice(total_net_sales));
            TextView tv_transactions = rootView.findViewById(R.id.transactions);
            tv_transactions.setText(String.valueOf(transactions));

            // One row per payment method. Foreign-currency amounts are shown with two decimals in
            // the default locale, followed by the symbol, or by the code when the symbol is
            // missing or empty; for example, 12.5 with code EUR becomes 12.50 EUR. Other amounts
            // use showMoneyNice.
            JsonArray paymentsJson = result.getAsJsonObject().get("payments").getAsJsonArray();

            for (int i = 0; i < paymentsJson.size(); i++) {
              JsonElement json = paymentsJson.get(i);
              double col = (json.getAsJsonObject().has("collected") && !json.getAsJsonObject().get("collected").isJsonNull()) ? json.getAsJsonObject().get("collected").getAsDouble() : 0;
              String collectedString = "";
              if (json.getAsJsonObject().has("is_foreign_currency") && !json.getAsJsonObject().get("is_foreign_currency").isJsonNull() && json.getAsJsonObject().get("is_foreign_currency").getAsInt() == 1) {
                String currencyText;
                if (json.getAsJsonObject().has("currency_symbol") && !json.getAsJsonObject().get("currency_symbol").isJsonNull() && !json.getAsJsonObject().get("currency_symbol").getAsString().isEmpty())
                  currencyText = json.getAsJsonObject().get("currency_symbol").getAsString();
                else if (json.getAsJsonObject().has("currency_code") && !json.getAsJsonObject().get("currency_code").isJsonNull())
                  currencyText = json.getAsJsonObject().get("currency_code").getAsString();
                else
                  currencyText = "";

                collectedString = String.format("%.2f", col) +" "+ currencyText;
              } else collectedString = base.showMoneyNice(col);

              payments.add(new Report((json.getAsJsonObject().has("name") && !json.getAsJsonObject().get("name").isJsonNull()) ? json.getAsJsonObject().get("name").getAsString() : "", collectedString, ""));
              // A positive tip adds a second row named after the payment method with the Gratuity
              // text in brackets.
              if (json.getAsJsonObject().has("tip_collected") && !json.getAsJsonObject().get("tip_collected").isJsonNull() && json.getAsJsonObject().get("tip_collected").getAsDouble() > 0) {
                payments.add(new Report(((json.getAsJsonObject().has("name") && !json.getAsJsonObject().get("name").isJsonNull()) ? json.getAsJsonObject().get("name").getAsString() : "") + " (" + getResources().getString(R.string.Gratuity) + ")", base.showMoneyNice(json.getAsJsonObject().get("tip_collected").getAsDouble()), ""));
              }
              // Only methods flagged cash_tenders = 1 add their collected amount to the drawer
              // cash.
              if (json.getAsJsonObject().has("cash_tenders") && !json.getAsJsonObject().get("cash_tenders").isJsonNull() && json.getAsJsonObject().get("cash_tenders").getAsInt() == 1) {
                cash_tenders += (json.getAsJsonObject().get("collected").getAsDouble());
              }
            }

            if (result.getAsJsonObject().has("cash_sales_foreign_base") && !result.getAsJsonObject().get("cash_sales_foreign_base").isJsonNull()) {
              cash_tenders -= (result.getAsJsonObject().get("cash_sales_foreign_base").getAsDouble());
            }

            report.add(new Report(getResources().getString(R.string.CashTenders), base.showMoneyNice(cash_tenders), ""));

            // One extra cash row per foreign currency, showing the amount received. The currency
            // is labelled by code, and a non-empty symbol overrides the code.
            if (result.getAsJsonObject().has("cash_drawer_foreign") && !result.getAsJsonObject().get("cash_drawer_foreign").isJsonNull()) {

              JsonArray cashDrawerForeign = result.getAsJsonObject().get("cash_drawer_foreign").getAsJsonArray();

              for (int i = 0; i < cashDrawerForeign.size(); i++) {
                JsonElement json = cashDrawerForeign.get(i);

                String currencyString = "";
                if (json.getAsJsonObject().has("currency_code") && !json.getAsJsonObject().get("currency_code").isJsonNull())
                  currencyString = json.getAsJsonObject().get("currency_code").getAsString();
                if (json.getAsJsonObject().has("currency_symbol") && !json.getAsJsonObject().get("currency_symbol").isJsonNull() && !json.getAsJsonObject().get("currency_symbol").getAsString().isEmpty())
                  currencyString = json.getAsJsonObject().get("currency_symbol").getAsString();

                double receivedAmount = (json.getAsJsonObject().has("received") && !json.getAsJsonObject().get("received").isJsonNull()) ? json.getAsJsonObject().get("received").getAsDouble() : 0;

                report.add(new Report(getResources().getString(R.string.CashTenders) + " (" + currencyString + ")", String.format("%.2f", receivedAmount) + " " + currencyString, ""));
              }
            }

            JsonArray taxesJson = result.getAsJsonObject().get("taxes").getAsJsonArray();

            // The header row is added before the rates, as in offlineData, so the tax card and
            // print section always have at least this row.
            taxes.add(new TaxReport(getResources().getString(R.string.TaxRate), getResources().getString(R.string.TaxBase), getResources().getString(R.string.Tax), getResources().getString(R.string.TaxSale)));
            for (int i = 0; i < taxesJson.size(); i++) {
              JsonElement json = taxesJson.get(i);
              taxes.add(new TaxReport((json.getAsJsonObject().has("name") && !json.getAsJsonObject().get("name").isJsonNull()) ? json.getAsJsonObject().get("name").getAsString() : "", base.showMoneyNice((json.getAsJsonObject().has("base") && !json.getAsJsonObject().get("base").isJsonNull()) ? json.getAsJsonObject().get("base").getAsDouble() : 0), base.showMoneyNice((json.getAsJsonObject().has("tax") && !json.getAsJsonObject().get("tax").isJsonNull()) ? json.getAsJsonObject().get("tax").getAsDouble() : 0), base.showMoneyNice((json.getAsJsonObject().has("collected") && !json.getAsJsonObject().get("collected").isJsonNull()) ? json.getAsJsonObject().get("collected").getAsDouble() : 0)));
            }

            JsonArray printersJson = result.get("printers").getAsJsonArray();
            for (int i = 0; i < printersJson.size(); i++) {
              JsonElement json = printersJson.get(i);
              printers.add(new Report((json.getAsJsonObject().has("name") && !json.getAsJsonObject().get("name").isJsonNull()) ? json.getAsJsonObject().get("name").getAsString() : "", base.showMoneyNice((json.getAsJsonObject().has("collected") && !json.getAsJsonObject().get("collected").isJsonNull()) ? json.getAsJsonObject().get("collected").getAsDouble() : 0), ""));
            }

            JsonArray itemsJson = result.get("items").getAsJsonArray();
            for (int i = 0; i < itemsJson.size(); i++) {
              JsonElement json = itemsJson.get(i);
              // The second line is the amount text with an x suffix; a missing amount gives 0x.
              items.add(new Report((json.getAsJsonObject().has("name") && !json.getAsJsonObject().get("name").isJsonNull()) ? json.getAsJsonObject().get("name").getAsString() : "", base.showMoneyNice((json.getAsJsonObject().has("total") && !json.getAsJsonObject().get("total").isJsonNull()) ? json.getAsJsonObject().get("total").getAsDouble() : 0), ((json.getAsJsonObject().has("amount") && !json.getAsJsonObject().get("amount").isJsonNull()) ? json.getAsJsonObject().get("amount").getAsString() : "0") + "x"));
            }

            JsonArray deprecatedJson = result.get("deprecated").getAsJsonArray();
            for (int i = 0; i < deprecatedJson.size(); i++) {
              JsonElement json = deprecatedJson.get(i);
              // An entry that throws UnsupportedOperationException while being read is reported
              // and skipped, so the rest of the deprecated list still loads.
              try {
              deprecated.add(new Report((json.getAsJsonObject().has("name") && !json.getAsJsonObject().get("name").isJsonNull()) ? json.getAsJsonObject().get("name").getAsString() : "", base.showMoneyNice((json.getAsJsonObject().has("total") && !json.getAsJsonObject().get("total").isJsonNull()) ? json.getAsJsonObject().get("total").getAsDouble() : 0), ((json.getAsJsonObject().has("amount") && !json.getAsJsonObject().get("amount").isJsonNull()) ? json.getAsJsonObject().get("amount").getAsString() : "0") + "x"));
              } catch (UnsupportedOperationException e) {
                Sentry.captureException(e);
              }
            }

            JsonArray categoriesJson = result.get("categories").getAsJsonArray();
            for (int i = 0; i < categoriesJson.size(); i++) {
              JsonElement json = categoriesJson.get(i);
              categories.add(new Report((json.getAsJsonObject().has("category_name") && !json.getAsJsonObject().get("category_name").isJsonNull()) ? json.getAsJsonObject().get("category_name").getAsString() : "", base.showMoneyNice((json.getAsJsonObject().has("total") && !json.getAsJsonObject().get("total").isJsonNull()) ? json.getAsJsonObject().get("total").getAsDouble() : 0), ((json.getAsJsonObject().has("amount") && !json.getAsJsonObject().get("amount").isJsonNull()) ? json.getAsJsonObject().get("amount").getAsString() : "0") + "x"));
            }

            JsonArray supliersJson = result.get("suppliers").getAsJsonArray();
            for (int i = 0; i < supliersJson.size(); i++) {
              JsonElement json = supliersJson.get(i);
              suppliers.add(new Report((json.getAsJsonObject().has("supplier_name") && !json.getAsJsonObject().get("supplier_name").isJsonNull()) ? json.getAsJsonObject().get("supplier_name").getAsString() : "", base.showMoneyNice((json.getAsJsonObject().has("total") && !json.getAsJsonObject().get("total").isJsonNull()) ? json.getAsJsonObject().get("total").getAsDouble() : 0), ((json.getAsJsonObject().has("amount") && !json.getAsJsonObject().get("amount").isJsonNull()) ? json.getAsJsonObject().get("amount").getAsString() : "0") + "x"));
            }

            // Only the first element of the shift array is used. If the value is not an array or
            // the array is empty, the catch below clears the shift rows and the shift card is
            // hidden.
            try {
              JsonElement shiftJson = result.get("shift").getAsJsonArray().get(0);

              // The expected cash row repeats the drawer total worked out above.
              shift.add(new Report(getResources().getString(R.string.ExpectedCash), base.showMoneyNice(cash_tenders), ""));

              shift.add(new Report(getResources().getString(R.string.Opening), (shiftJson.getAsJsonObject().has("start_time") && !shiftJson.getAsJsonObject().get("start_time").isJsonNull()) ? shiftJson.getAsJsonObject().get("start_time").getAsString() : "", ""));
              shift.add(new Report(getResources().getString(R.string.OpeningAmount), base.showMoneyNice((shiftJson.getAsJsonObject().has("start") && !shiftJson.getAsJsonObject().get("start").isJsonNull()) ? shiftJson.getAsJsonObject().get("start").getAsDouble() : 0), ""));
              shift.add(new Report(getResources().getString(R.string.OpeningManager), (shiftJson.getAsJsonObject().has("opening_manager") && !shiftJson.getAsJsonObject().get("opening_manager").isJsonNull()) ? shiftJson.getAsJsonObject().get("opening_manager").getAsString() : "", ""));

              // The closing fields are read in their own try block. If reading them throws
              // UnsupportedOperationException, the closing rows are shown as in progress, and any
              // rows already added before the failure stay.
              try {

                shift.add(new Report(getResources().getString(R.string.CloseAmount), base.showMoneyNice((shiftJson.getAsJsonObject().has("end") && !shiftJson.getAsJsonObject().get("end").isJsonNull()) ? shiftJson.getAsJsonObject().get("end").getAsDouble() : 0), ""));
                shift.add(new Report(getResources().getString(R.string.Closing), (shiftJson.getAsJsonObject().has("end_time") && !shiftJson.getAsJsonObject().get("end_time").isJsonNull()) ? shiftJson.getAsJsonObject().get("end_time").getAsString() : "", ""));
                shift.add(new Report(getResources().getString(R.string.ClosingManager), (shiftJson.getAsJsonObject().has("closing_manager") && !shiftJson.getAsJsonObject().get("closing_manager").isJsonNull()) ? shiftJson.getAsJsonObject().get("closing_manager").getAsString() : "", ""));
                // Variance is the closing amount minus the expected cash. For example, 3800
                // counted against 3850 expected gives −50, and a missing end gives minus the full
                // expected cash.
                shift.add(new Report(getResources().getString(R.string.Variance), base.showMoneyNice((shiftJson.getAsJsonObject().has("end") && !shiftJson.getAsJsonObject().get("end").isJsonNull() ? shiftJson.getAsJsonObject().get("end").getAsDouble() : 0) - cash_tenders), ""));
              } catch (UnsupportedOperationException e) {
                shift.add(new Report(getResources().getString(R.string.CloseAmount), getResources().getString(R.string.InProgress), ""));
                shift.add(new Report(getResources().getString(R.string.Closing), getResources().getString(R.string.InProgress), ""));
                shift.add(new Report(getResources().getString(R.string.ClosingManager), getResources().getString(R.string.InProgress), ""));
              }

            } catch (IllegalStateException | IndexOutOfBoundsException e) {
              shift.clear();
            }

            // listView is an instance of ListView
            ListView listView = (ListView) rootView.findViewById(R.id.listViewReport);


            CardView listViewReportCard = rootView.findViewById(R.id.listViewReportCard);
            // Each card is sized from its row count: (rows × 74 + 80) dp converted to pixels with
            // the screen density and rounded. For example, 6 rows at density 2.0 give (444 + 80) ×
            // 2 + 0.5 = 1048.5, which becomes 1048 px.
            final float scale = getContext().getResources().getDisplayMetrics().density;
            listViewReportCard.getLayoutParams().height = (int) (((report.size() * 74) + 80) * scale + 0.5f);
            ListViewAdapterSales adapterSales = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, report);
            adapterSales.notifyDataSetChanged();
            listView.setAdapter(adapterSales);

            // listView is an instance of ListView
            ListView listViewPayments = (ListView) rootView.findViewById(R.id.listviewPayments);

            CardView listviewPaymentsCard = rootView.findViewById(R.id.listviewPaymentsCard);
            listviewPaymentsCard.getLayoutParams().height = (int) (((payments.size() * 74) + 80) * scale + 0.5f);
            // Visibility is reset to visible before the empty check, so a card hidden by an
            // earlier empty load comes back when rows return.
            listviewPaymentsCard.setVisibility(View.VISIBLE);
            if (payments.size() == 0) {
              listviewPaymentsCard.setVisibility(View.GONE);
            }
            ListViewAdapterSales adapterPaymentSales = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, payments);
            adapterPaymentSales.notifyDataSetChanged();
            listViewPayments.setAdapter(adapterPaymentSales);

            // listView is an instance of ListView
            ListView listViewTaxes = (ListView) rootView.findViewById(R.id.listviewTaxes);

            CardView listviewTaxesCard = rootView.findViewById(R.id.listviewTaxesCard);
            listviewTaxesCard.getLayoutParams().height = (int) (((taxes.size() * 74) + 80) * scale + 0.5f);
            listviewTaxesCard.setVisibility(View.VISIBLE);
            if (taxes.size() == 0) {
              listviewTaxesCard.setVisibility(View.GONE);
            }
            ListViewAdapterSalesTaxes adapterTaxesSales = new ListViewAdapterSalesTaxes(getActivity(), R.layout.listview_card_sales_tax, taxes);
            adapterTaxesSales.notifyDataSetChanged();
            listViewTaxes.setAdapter(adapterTaxesSales);

            // listView is an instance of ListView
            ListView listViewPayinPayouts = (ListView) rootView.findViewById(R.id.listviewPayInsPayOuts);

            CardView listViewPayinPayoutsCard = rootView.findViewById(R.id.listviewPayInsPayOutsCard);
            listViewPayinPayoutsCard.getLayoutParams().height = (int) (((payinspayouts.size() * 74) + 80) * scale + 0.5f);
            listViewPayinPayoutsCard.setVisibility(View.VISIBLE);
            // This card is also hidden whenever the pay-in/pay-out module is off, even if rows
            // were received.
            if (payinspayouts.size() == 0 || !base.isActivePayinsPayoutModule()) {
              listViewPayinPayoutsCard.setVisibility(View.GONE);
            }

            // The second-line layout is used for lists whose rows carry a second value, such as
            // the type name or the amount with x.
            ListViewAdapterSales adapterPayinPayouts = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, payinspayouts);
            adapterPayinPayouts.notifyDataSetChanged();
            listViewPayinPayouts.setAdapter(adapterPayinPayouts);


            // listView is an instance of ListView
            ListView listViewPrinters = (ListView) rootView.findViewById(R.id.listviewPrinters);

            CardView listViewPrintersCard = rootView.findViewById(R.id.listviewPrintersCard);
            listViewPrintersCard.getLayoutParams().height = (int) (((printers.size() * 74) + 80) * scale + 0.5f);
            listViewPrintersCard.setVisibility(View.VISIBLE);
            if (printers.size() == 0) {
              listViewPrintersCard.setVisibility(View.GONE);
            }
            ListViewAdapterSales adapter = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, printers);
            adapter.notifyDataSetChanged();
            listViewPrinters.setAdapter(adapter);

            ListView listViewShift = (ListView) rootView.findViewById(R.id.listviewShift);

            CardView listViewShiftCard = rootView.findViewById(R.id.listviewShiftCard);
            listViewShiftCard.getLayoutParams().height = (int) (((shift.size() * 74) + 80) * scale + 0.5f);
            listViewShiftCard.setVisibility(View.VISIBLE);
            if (shift.size() == 0) {
              listViewShiftCard.setVisibility(View.GONE);
            }
            ListViewAdapterSales shiftAdapter = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, shift);
            shiftAdapter.notifyDataSetChanged();
            listViewShift.setAdapter(shiftAdapter);

            ListView listViewItems = (ListView) rootView.findViewById(R.id.listviewItems);

            CardView listViewItemsCard = rootView.findViewById(R.id.listviewItemsCard);
            listViewItemsCard.getLayoutParams().height = (int) (((items.size() * 74) + 80) * scale + 0.5f);
            listViewItemsCard.setVisibility(View.VISIBLE);
            if (items.size() == 0) {
              listViewItemsCard.setVisibility(View.GONE);
            }

            ListViewAdapterSales listViewAdapterSales = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, items);
            listViewAdapterSales.notifyDataSetChanged();
            listViewItems.setAdapter(listViewAdapterSales);

            ListView listViewDeprecated = (ListView) rootView.findViewById(R.id.listviewDeprecated);

            CardView listViewDeprecatedCard = rootView.findViewById(R.id.listviewDeprecatedCard);
            listViewDeprecatedCard.getLayoutParams().height = (int) (((deprecated.size() * 74) + 80) * scale + 0.5f);
            listViewDeprecatedCard.setVisibility(View.VISIBLE);
            if (deprecated.size() == 0) {
              listViewDeprecatedCard.setVisibility(View.GONE);
            }

            ListViewAdapterSales listViewAdapterDeprecated = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, deprecated);
            listViewAdapterDeprecated.notifyDataSetChanged();
            listViewDeprecated.setAdapter(listViewAdapterDeprecated);


            ListView listViewCategories = (ListView) rootView.findViewById(R.id.listviewCategories);

            CardView listViewCategoriesCard = rootView.findViewById(R.id.listviewCategoriesCard);
            listViewCategoriesCard.getLayoutParams().height = (int) (((categories.size() * 74) + 80) * scale + 0.5f);
            listViewCategoriesCard.setVisibility(View.VISIBLE);
            if (categories.size() == 0) {
              listViewCategoriesCard.setVisibility(View.GONE);
            }

            ListViewAdapterSales listViewCategoriesAdapter = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, categories);
            listViewCategoriesAdapter.notifyDataSetChanged();
            listViewCategories.setAdapter(listViewCategoriesAdapter);

            ListView listViewSuppliers = (ListView) rootView.findViewById(R.id.listviewSuppliers);

            CardView listViewSuppliersCard = rootView.findViewById(R.id.listviewSuppliersCard);
            listViewSuppliersCard.getLayoutParams().height = (int) (((suppliers.size() * 74) + 80) * scale + 0.5f);
            listViewSuppliersCard.setVisibility(View.VISIBLE);
            if (suppliers.size() == 0) {
              listViewSuppliersCard.setVisibility(View.GONE);
            }

            ListViewAdapterSales listViewSuppliersAdapter = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, suppliers);
            listViewSuppliersAdapter.notifyDataSetChanged();
            listViewSuppliers.setAdapter(listViewSuppliersAdapter);

            // Releases GetReport's wait loop only after every list and card has been rebuilt, so
            // onPostExecute reveals finished content.
            working = false;
          } else {
            working = false;
          }
        } catch (IllegalArgumentException e) {
          Sentry.captureException(e);
          working = false;
        } catch (Exception e) {
          Sentry.captureException(e);
          working = false;
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!isAdded() || getActivity() == null) {
          return;
        }

        if(Utils.isInternetAvailable()) {
          InfoDialog infoDialog = new InfoDialog(getContext());
          infoDialog.setOnEventListner(salesFragment.this);
          infoDialog.setType(103);
          infoDialog.setMessage(t.getMessage());
          infoDialog.show();
        }
        else {
          InfoDialog infoDialog = new InfoDialog(getContext());
          infoDialog.setOnEventListner(salesFragment.this);
          infoDialog.setType(101);
          infoDialog.setMessage(getResources().getString(R.string.TheInternetIsNotAvailableMoreInfo));
          infoDialog.setSecondaryButton(getContext().getResources().getString(R.string.TryAgain));
          infoDialog.show();
        }

        Sentry.captureException(t);
        ((MyApplication) getActivity().getApplicationContext()).setBackoffice_online(false);
        // Cancels the call, then clears working and builds offlineData on the callback thread, so
        // the spinner is lifted with local figures in place.
        call.cancel();
        working = false;
        offlineData();

      }
    });

  }

  @Override
  public void onDestroyView() {
    working = false;
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    super.onDestroyView();
  }

  /**
   * Loads the report with a progress bar shown. onPreExecute sets working before the background
   * starts, so a false value left by an earlier load cannot end the new wait early. doInBackground
   * starts the request and waits for the callback to clear working, and onPostExecute swaps the
   * bar for the content.
   */
  class GetReport extends AsyncTask<String, String, String> {

    @Override
    protected void onPreExecute() {

      super.onPreExecute();

      working = true;
      rootView.findViewById(R.id.progressBar4).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.sales_fragment).setVisibility(View.GONE);
    }

    /**
     * create in background
     */
    protected String doInBackground(String... args) {

      // The bounds are sent as local times with no zone, in year-month-day T hour:minute:second
      // form.
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

      JsonObject shiftData = new JsonObject();
      shiftData.addProperty("start", String.valueOf(fmt.format(new Date(dateSqlStart))));
      shiftData.addProperty("end", String.valueOf(fmt.format(new Date(dateSqlEnd))));
      if (currentShift != null) {
        // The shift's cloudId is sent as text whenever a shift is loaded, in addition to the start
        // and end.
        shiftData.addProperty("shiftId", String.valueOf(currentShift.getCloudId()));
      }

      getReport(shiftData);
      long timer = System.currentTimeMillis();
      // Busy-waits without sleeping until the callback clears working or 60000 ms pass. After a
      // timeout, the content is shown anyway, and a late response still refills the lists
      // afterwards.
      while (working) {
        if ((System.currentTimeMillis() - timer) < 60000) {
        } else {
          break;
        }
      }
      return null;
    }


    @Override
    protected void onPostExecute(String file_url) {
      rootView.findViewById(R.id.progressBar4).setVisibility(View.GONE);
      rootView.findViewById(R.id.sales_fragment).setVisibility(View.VISIBLE);

    }

  }

  @Override
  public void onClickFancyDialogSecondaryButton() {
    new GetReport().execute();
  }
}
