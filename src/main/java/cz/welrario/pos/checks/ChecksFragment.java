/*
 * Lists open orders as a grid on tablets or a list on phones, built from one query over orders
 * joined with tables, table categories and customers, narrowed by an object filter and a saved
 * table category and sorted by an SQL order string stored in Base. A Handler runnable started in
 * onCreateView reloads the list every minute until onDestroyView removes it. Tapping an order
 * opens it in the cashdesk of MainBackofficeActivity, or restarts that activity when hosted
 * elsewhere. A selection mode toggled from the options menu enables renaming, moving to a table,
 * transferring to an employee, splitting and merging. These actions share selectedChecks and
 * pendingMergeOrder, and table choices return through the TablesDialog callbacks at the end of the
 * class.
 */
package cz.welrario.pos.checks;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;

import cz.welrario.pos.Base;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.SplitCheckActivity;
import cz.welrario.pos.TableMapFragment;
import cz.welrario.pos.adapter.TicketsListAdapter;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.SimpleItemModel;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.utils.LockScrener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens to both adapters' click callbacks, to Base's order-processing callbacks and to
 * TablesDialog's table choices, so most user actions end in one of the interface methods near the
 * bottom of the class.
 */
public class ChecksFragment extends Fragment implements TicketsListAdapter.CheckFragmentInterface, ChecksGridAdapter.CheckFragmentInterface, Base.BaseInterface, TablesDialog.TablesDialogInterface {
    /**
     * Argument key written by newInstance and read back in onCreateView before the layout is
     * chosen.
     */
    private static final String ARG_FORCE_MOBILE_LAYOUT = "force_mobile_layout";

    /**
     * Static handoff that holds the id of the order to open when this fragment must start
     * MainBackofficeActivity itself; openCashdeskWithOrder sets it just before switching
     * activities, and nothing here clears it.
     */
    public static Long pendingOrderIdForCashdesk = null;

    View rootView = null;

    /**
     * Backing list for whichever adapter is active. Both adapters receive this same instance at
     * construction and again through setData, and initChecksData clears and refills it in place.
     * In grid mode element 0 is a blank placeholder order.
     */
    ArrayList<Orders> checks = new ArrayList<Orders>();
    /**
     * Orders ticked in selection mode, maintained by OnItemCheckboxClicked. Single-order actions
     * always use element 0, and the menu enables them only while the size is exactly one. Every
     * exit from selection mode clears it.
     */
    ArrayList<Orders> selectedChecks = new ArrayList<Orders>();

    Handler timerHandler = new Handler();

    protected  Button toggleObjectAll;
    protected  Button toggleObjectTables;
    protected  Button toggleObjectCustomers;

    protected String orderBy;
    protected String DescAscBy;
    /**
     * Row filter read by initChecksData: "tables" keeps orders with a table, "customers" keeps
     * those with a customer, and "all" or any other value adds no condition.
     */
    protected String toggleObject = "all";


    LoadingDialog pDialog;

    Base base;

    LockScrener lockScrener;

    /**
     * Options menu captured in onCreateOptionsMenu. It stays null until then, which is why
     * FinishOrder returns before it touches any menu item.
     */
    private Menu menu;

    /**
     * Order handed to the grid adapter when it is created; both init methods reset it to null
     * right afterwards.
     */
    private Orders flashOrder;
    private boolean forceMobileLayout = false;

    protected TextView noorderTextView;


    /**
     * Selection-mode flag. toggleSelect flips it, FinishOrder forces it to false, and every reload
     * passes it to the adapters.
     */
    private boolean selectable = false;

    /**
     * Merge target that is already saved in the database while the user is still picking its table
     * or name. Every other action that could abandon the merge deletes it first, so no empty order
     * is left behind.
     */
    private Orders pendingMergeOrder = null;

    /**
     * Stores the layout override in the arguments bundle so it survives fragment recreation.
     */
    public static ChecksFragment newInstance(boolean forceMobileLayout) {
        ChecksFragment fragment = new ChecksFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_FORCE_MOBILE_LAYOUT, forceMobileLayout);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Reloads the data and then reschedules itself 60000 ms later. This makes a loop that only
     * removeCallbacks in onDestroyView stops. onCreateView posts the first run with zero delay.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            initChecksData();
            timerHandler.postDelayed(this, 60000);//1 min
        }
    };



    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater inflater) {
        // Drops entries added by the host or by an earlier inflation, so rebuilding the menu does
        // not duplicate items.
        paramMenu.clear();
        this.menu = paramMenu;

        if (isPhone()) {
            inflater.inflate(R.menu.load_order_phone, paramMenu);
        } else {
            inflater.inflate(R.menu.load_order, paramMenu);
        }

        List<Tables> table_data = new Select().from(Tables.class).where("activated=?", true)
                .orderBy("ordinal_number ASC").execute();

        // With no activated table there is nowhere to move an order, so the change-table action is
        // hidden.
        if (table_data.size() == 0) {
            MenuItem changeTable = paramMenu.findItem(R.id.changetable);

            if (changeTable != null) {
                changeTable.setVisible(false);
            }
        }

        MenuItem searchItem;
        searchItem = paramMenu.findItem(R.id.search);

        if (searchItem != null) {
            SearchView searchName = (SearchView) searchItem.getActionView();

            if (searchName != null) {
                searchName.setQueryHint(getActivity().getResources().getString(R.string.SaleName));
                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

                if (searchManager != null) {
                    searchName.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                }

                searchName.setIconifiedByDefault(true);
                // Live filter: each keystroke goes to the filter of whichever adapter the current
                // layout uses, and any exception from filtering is swallowed so typing cannot
                // crash the screen.
                searchName.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        try {

                            if (isPhone()) {
                                orderListAdapter.getFilter().filter(newText);
                            } else {
                                checksGridAdapter.getFilter().filter(newText);
                            }

                        } catch (Exception e) {
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting only hides the keyboard, because the text was already applied
                        // as a filter on each change.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchName.getWindowToken(), 0);
                        return true;
                    }
                });
            }
        }

        super.onCreateOptionsMenu(paramMenu, inflater);
    }

    /**
     * The phone layout is used when the resource flag says so or when the factory forced it. The
     * forced flag is only known after onCreateView has read the arguments.
     */
    private boolean isPhone() {
        return getResources().getBoolean(R.bool.is_phone) || forceMobileLayout;
    }

    private boolean isInMainBackoffice() {
        return getActivity() instanceof MainBackofficeActivity;
    }

    /**
     * Returns the host cast to MainBackofficeActivity, or null. The helpers below rely on it, so
     * cashdesk, transaction, shift and employee calls do nothing or return null under any other
     * host.
     */
    private MainBackofficeActivity getMainBackofficeActivity() {
        if (isInMainBackoffice()) {
            return (MainBackofficeActivity) getActivity();
        }
        return null;
    }

    /**
     * Saves a fresh order first so it has a database id, then hands it to the host and switches to
     * the cashdesk screen.
     */
    private void openCashdesk() {
        MainBackofficeActivity mainActivity = getMainBackofficeActivity();

        if (mainActivity != null) {
            Orders order = new Orders(getActivity(), base);
            order.save();

            mainActivity.setOrder(order);
            mainActivity.displayView(mainActivity.getMENU_ITEM_CASHDESK(), false);
        }
    }

    /**
     * In the backoffice host, an order without an id is not set, but the cashdesk view is still
     * shown. Under another host, a saved order's id goes into the static field,
     * MainBackofficeActivity is started with NEW_TASK and CLEAR_TOP, and the current activity
     * finishes. An unsaved order does nothing there.
     */
    private void openCashdeskWithOrder(Orders order) {
        MainBackofficeActivity mainActivity = getMainBackofficeActivity();

        if (mainActivity != null) {
            if (order.getId() != null) {
                mainActivity.setOrder(order);
            }
            mainActivity.displayView(mainActivity.getMENU_ITEM_CASHDESK(), false);
        } else if (order != null && order.getId() != null) {
            pendingOrderIdForCashdesk = order.getId();
            Intent intent = new Intent(getActivity(), MainBackofficeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Forwards to the host's closeTransaction and does nothing outside the backoffice host.
     */
    private void closeTransaction(Orders order) {
        MainBackofficeActivity mainActivity = getMainBackofficeActivity();

        if (mainActivity != null) {
            mainActivity.closeTransaction(order);
        }
    }

    /**
     * Returns null outside the backoffice host. When the shift module is active, toggleSelect and
     * the split action therefore behave as if the shift were closed.
     */
    private Shifts getCurrentShift() {
        MainBackofficeActivity mainActivity = getMainBackofficeActivity();

        if (mainActivity != null) {
            return mainActivity.getCurrentShift();
        }
        return null;
    }

    private Employees getLoggedEmployee() {
        MainBackofficeActivity mainActivity = getMainBackofficeActivity();

        if (mainActivity != null) {
            return mainActivity.getLoggedEmployee();
        }
        return null;
    }

    /**
     * Wires everything in a fixed order: choose the layout via isPhone, create Base with this
     * fragment as listener, run the layout-specific init that assigns toggleTableLayout, run
     * afterInitChecks (which needs that button), then load and start the timer.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // This must run before the first isPhone call below, or the layout choice would ignore
            // the forced flag.
            forceMobileLayout = getArguments().getBoolean(ARG_FORCE_MOBILE_LAYOUT, false);
        }

        if (isPhone()) {
            rootView = inflater.inflate(R.layout.load_order, container, false);
        } else {
            rootView = inflater.inflate(R.layout.activity_checks, container, false);
        }

        pDialog = new LoadingDialog(getActivity());

        // The options menu is only requested in the backoffice host. Elsewhere menu stays null and
        // the selection-mode actions cannot be reached from this fragment.
        if (isInMainBackoffice()) {
            setHasOptionsMenu(true);
        }

        base = new Base(getActivity(),"CheckFragment");
        base.setOnExecuteListner(this);

        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity ab = (AppCompatActivity) getActivity();
            if (ab.getSupportActionBar() != null) {
                ab.getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Orders));
            }
        }

        if (isPhone()) {
            initChecksMobile();
        } else {
            initChecksGrid();
        }

        // Depends on toggleTableLayout, which both initChecksMobile and initChecksGrid look up.
        afterInitChecks();

        // getView() is still null while onCreateView runs, so this call returns at its guard. The
        // zero-delay post below performs the first real load once the view is attached.
        initChecksData();

        timerHandler.postDelayed(timerRunnable, 0);

        return rootView;
    }

	/////////
	// CHECK GRID FRAGMENT
	/////////

    ChecksGridAdapter checksGridAdapter;
    private GridView checksGridView;

    protected Button toggleTableLayout;
    LinearLayout toggleSortPanel;
    protected Button toggleTimeElapsed;
    protected Button toggleSaleName;
    protected  Button toggleOrderNumber;

    /**
     * Shows the sort panel if hidden and hides it if visible; the filter menu item calls it.
     */
    public void sortAndFilter(){
        if (toggleSortPanel.getVisibility() == View.VISIBLE) {
            toggleSortPanel.setVisibility(View.GONE);
        } else {
            toggleSortPanel.setVisibility(View.VISIBLE);
        }
    }

    protected void afterInitChecks()
    {
        toggleSortPanel = (LinearLayout)rootView.findViewById(R.id.toggleSortPanel);

        // Tables
        List<TableCategories> tc_data = new Select().from(TableCategories.class).where("activated=?", true)
                .orderBy("ordinal_number ASC").execute();

        // The category picker appears only when tables are enabled in preferences and at least two
        // categories are activated. Otherwise the button is hidden, but a saved default category
        // still filters the query in initChecksData.
        if (base.isPref_use_tables() && tc_data.size() >= 2) {

            // Parallel lists: a position in the dialog's string list maps to the same position
            // here, which onSelection relies on through get(which).
            final ArrayList tableCategories = new ArrayList();
            final ArrayList<String> tableCategoriesString = new ArrayList<String>();

            for (TableCategories categories : tc_data) {

                tableCategories.add(categories);
                tableCategoriesString.add(categories.getName());
            }

            // Shows the saved default category's name as selected. Any exception from the lookup
            // or from reading its name falls back to the generic label, shown unselected.
            try {
                TableCategories tcd = new Select().from(TableCategories.class).where("id=?", base.getChecksCatDefault()).executeSingle();

                toggleTableLayout.setText(tcd.getName());
                toggleTableLayout.setSelected(true);
            } catch (Exception e) {
                toggleTableLayout.setText(getResources().getString(R.string.TableCategory));
                toggleTableLayout.setSelected(false);
            }

            toggleTableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking an entry stores that category as the default and reloads; the
                    // negative button clears the filter through toggleTableLevel(null).
                    new MaterialDialog.Builder(getActivity())
                            .items(tableCategoriesString)
                            .neutralText(getResources().getString(R.string.Back))
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                    final cz.welrario.pos.models.TableCategories tc = (cz.welrario.pos.models.TableCategories) tableCategories.get(which);

                                    toggleTableLevel(tc);
                                }
                            })
                            .negativeText(getResources().getString(R.string.CancelFilter))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    toggleTableLevel(null);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        } else {
            toggleTableLayout.setVisibility(View.GONE);
        }  // Toggle Tables
    }

    /**
     * Rebuilds checks from the database and pushes it to the active adapter. The guard stops work
     * when the fragment is detached or its view is gone, which matters because the timer and Base
     * callbacks can fire at any time.
     */
    private void initChecksData() {
        if (!isAdded() || getView() == null) {
            return;
        }
        checks.clear();

        if (!selectable) {
            // The aliases o, t, tc and c are referenced by the sort strings stored through
            // base.setChecksOrderBy, so they must stay in step with the strings in the sort
            // handlers. The status list is fixed here.
            From data = new Select().from(Orders.class).as("o")
                    .leftJoin(Tables.class).as("t").on("o.tables=t.id")
                    .leftJoin(TableCategories.class).as("tc").on("t.category=tc.id")
                    .leftJoin(Customers.class).as("c").on("o.customer=c.id")
                    .where("o.status IN (6,2, 7, 8)");


            switch (toggleObject) {
                case "tables":
                    data.where("t.name IS NOT NULL");
                    break;
                case "customers":
                    data.where("c.fullname IS NOT NULL");
                    break;
                case "all":
                    break;
            }

            // A nonzero saved category narrows the rows to tables in that category. Orders without
            // a table drop out, because the left join leaves t.category null and null never equals
            // the bound id. If the lookup throws, the filter is skipped.
            if (base.getChecksCatDefault() != 0) {
                try {
                    TableCategories tcd = new Select().from(TableCategories.class).where("id=?", base.getChecksCatDefault()).executeSingle();

                    data.where("t.category =?", tcd.getId());
                } catch (Exception e) {
                }
            }

            List<Orders> check_data = data.orderBy(base.getChecksOrderBy()).execute();

            for (cz.welrario.pos.models.Orders order : check_data) {
                checks.add(order);
            }
        } else {
            // Selection mode runs the same query; the difference is the selectable flag passed to
            // the adapters below.
            From data = new Select().from(Orders.class).as("o")
                    .leftJoin(Tables.class).as("t").on("o.tables=t.id")
                    .leftJoin(TableCategories.class).as("tc").on("t.category=tc.id")
                    .leftJoin(Customers.class).as("c").on("o.customer=c.id")
                    .where("o.status IN (6,2, 7, 8)");


            switch (toggleObject) {
                case "tables":
                    data.where("t.name IS NOT NULL");
                    break;
                case "customers":
                    data.where("c.fullname IS NOT NULL");
                    break;
                case "all":
                    break;
            }

            if (base.getChecksCatDefault() != 0) {
                try {
                    TableCategories tcd = new Select().from(TableCategories.class).where("id=?", base.getChecksCatDefault()).executeSingle();

                    data.where("t.category =?", tcd.getId());
                } catch (Exception e) {
                }
            }

            List<Orders> check_data = data.orderBy(base.getChecksOrderBy()).execute();

            for (Orders order : check_data) {
                checks.add(order);
            }
        }

        // On phones exactly one of the list and the empty-text view is visible: the list when at
        // least one order loaded, the text otherwise.
        if (isPhone()) {
            orderListview.setVisibility(View.GONE);
            noorderTextView.setVisibility(View.GONE);

            if (checks.size() > 0)
                orderListview.setVisibility(View.VISIBLE);
            else
                noorderTextView.setVisibility(View.VISIBLE);

            orderListAdapter.setSelectable(selectable);
            orderListAdapter.setData(checks);
            orderListAdapter.notifyDataSetChanged();
        } else {
            // The grid gets a blank order inserted at index 0 after the query, so grid position n
            // shows query row n-1.
            Orders empty_order = new Orders();
            checks.add(0, empty_order);
            checksGridAdapter.setSelectable(selectable);
            checksGridAdapter.setData(checks);
            checksGridAdapter.notifyDataSetChanged();
        }   // if phone
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the fragment calls FinishOrder with a null model. That skips
        // closeTransaction, dismisses the loading dialog and, once the menu exists, leaves
        // selection mode and reloads.
        FinishOrder(null);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getDescAscBy() {
        return DescAscBy;
    }

    public void setDescAscBy(String descAscBy) {
        DescAscBy = descAscBy;
    }

    /**
     * Stores the object filter and reloads at once.
     */
    protected void toggleView(String s)
    {
        toggleObject = s;
        initChecksData();
    }

    /**
     * Only the pressed grid sort button stays highlighted. The arrow in its label both shows and
     * decides the direction: a label with the down arrow switches to the up arrow and saves the
     * ascending SQL, otherwise the up arrow becomes a down arrow and the descending SQL is saved.
     * Example: "Name ↓" becomes "Name ↑" with the ascending name sort.
     */
    protected void toggleOrderBy(Button self, String ascSql, String descSql)
    {
        toggleTimeElapsed.setSelected(false);
        toggleSaleName.setSelected(false);
        toggleOrderNumber.setSelected(false);

        self.setSelected(true);

        if (self.getText().toString().contains("\u2193"))
        {
            self.setText(self.getText().toString().replace("\u2193", "\u2191"));
            base.setChecksOrderBy(ascSql);
        }
        else
        {
            self.setText(self.getText().toString().replace("\u2191", "\u2193"));
            base.setChecksOrderBy(descSql);
        }

        initChecksData();
    }

    /**
     * Mobile variant: the direction is read from the sort button's current text, while the new
     * text is built from the caption resource with the opposite arrow substituted. A caption
     * without arrows is shown unchanged.
     */
    protected void toggleOrderByMobile(Button toggleSort, String caption, String ascSql, String descSql)
    {
        if (toggleSort.getText().toString().contains("\u2193"))
        {
            toggleSort.setText(caption.replace("\u2193", "\u2191"));
            base.setChecksOrderBy(ascSql);
        }
        else
        {
            toggleSort.setText(caption.replace("\u2191", "\u2193"));
            base.setChecksOrderBy(descSql);
        }

        initChecksData();
    }

    private void initChecksGrid()
    {
        checksGridView = (GridView)rootView.findViewById(R.id.checkGridView);
        // The column count comes from Base settings.
        checksGridView.setNumColumns(base.getOrderNumCols());

        toggleTableLayout = (Button)rootView.findViewById(R.id.toggleTableLayout);
        toggleTimeElapsed = (Button)rootView.findViewById(R.id.toggleTimeElapsed);
        toggleSaleName = (Button)rootView.findViewById(R.id.toggleSaleName);
        toggleOrderNumber = (Button)rootView.findViewById(R.id.toggleOrderNumber);

        toggleObjectAll = (Button)rootView.findViewById(R.id.toggleObjectAll);
        toggleObjectTables  = (Button)rootView.findViewById(R.id.toggleObjectTables);
        toggleObjectCustomers  = (Button)rootView.findViewById(R.id.toggleObjectCustomers);

        // Object filter buttons follow the preferences. "All" is hidden when neither tables nor
        // customers are used, since it would be the only choice.
        if (!base.isPref_use_tables())
            toggleObjectTables.setVisibility(View.GONE);

        if (!base.isPref_use_customers())
            toggleObjectCustomers.setVisibility(View.GONE);

        if (!base.isPref_use_tables() && !base.isPref_use_customers())
            toggleObjectAll.setVisibility(View.GONE);


        // Toggle Object
        toggleObjectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView("all");
            }
        });
        toggleObjectTables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView("tables");
            }
        });
        toggleObjectCustomers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView("customers");
            }
        });

        // Highlights the button matching the saved sort by substring. The name sort string
        // contains "name" and the order-number string contains "cloudId", while
        // "o.date_of_last_changed" contains neither, so each stored string lights exactly one
        // button.
        if (base.getChecksOrderBy().contains("date_of_last_changed"))
            toggleTimeElapsed.setSelected(true);

        if (base.getChecksOrderBy().contains("name"))
            toggleSaleName.setSelected(true);

        if (base.getChecksOrderBy().contains("cloudId"))
            toggleOrderNumber.setSelected(true);

        toggleTimeElapsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrderBy((Button)v, "o.date_of_last_changed ASC", "o.date_of_last_changed DESC");
            }
        });

        toggleSaleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrderBy((Button)v, "tc.ordinal_number ASC, t.ordinal_number ASC, c.fullname ASC, o.name ASC",
                        "tc.ordinal_number DESC, t.ordinal_number DESC, c.fullname DESC, o.name DESC");
            }
        });

        toggleOrderNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrderBy((Button)v, "o.cloudId ASC", "o.cloudId DESC");
            }
        });

        toggleTimeElapsed =  (Button)rootView.findViewById(R.id.toggleTimeElapsed);
        toggleSaleName =  (Button)rootView.findViewById(R.id.toggleSaleName);
        toggleOrderNumber =  (Button)rootView.findViewById(R.id.toggleOrderNumber);

        // The adapter receives the shared checks and selectedChecks lists plus the long-order time
        // from Base, and reports taps through OnItemClicked and OnItemCheckboxClicked.
        checksGridAdapter = new ChecksGridAdapter(getActivity(), R.layout.box_of_check, checks, flashOrder, selectedChecks, selectable, base.getOrderLongTime());

        checksGridAdapter.notifyDataSetChanged();

        checksGridAdapter.setOnItemClickListner(this);
        checksGridView.setAdapter(checksGridAdapter);

        flashOrder = null;
    }

    /**
     * null stores 0 as the default category, which initChecksData treats as no filter; otherwise
     * the category's id is stored. The list is reloaded in both cases.
     */
    private void toggleTableLevel(TableCategories tc)
    {
        if (tc == null)
        {
            toggleTableLayout.setText(getResources().getString(R.string.TableCategory));
            toggleTableLayout.setSelected(false);
            base.setChecksCatDefault(0L);
        }
        else
        {
            toggleTableLayout.setText(tc.getName());
            toggleTableLayout.setSelected(true);
            base.setChecksCatDefault(tc.getId());
        }

        initChecksData();
    }

    /////////
    // CHECK MOBILE FRAGMENT
	/////////

    ListView orderListview;
    TicketsListAdapter orderListAdapter;

    private void initChecksMobile()
    {
        final FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.btn_add);

        // The add button opens a new order only in the backoffice host and is hidden elsewhere,
        // since openCashdesk needs that host.
        if (fab != null) {
            if (!isInMainBackoffice()) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCashdesk();
                    }
                });
            }
        }

        orderListview = (ListView)rootView.findViewById(R.id.orderListview);
        noorderTextView = (TextView)rootView.findViewById(R.id.noorder);

        // On first creation checks is still empty, so the empty text shows until the first load
        // replaces it.
        orderListview.setVisibility(View.GONE);
        noorderTextView.setVisibility(View.GONE);

        if (checks.size() > 0) {
            orderListview.setVisibility(View.VISIBLE);
        } else {
            noorderTextView.setVisibility(View.VISIBLE);
        }

        // The list adapter gets the same shared lists plus the base currency and long-order time.
        orderListAdapter = new TicketsListAdapter(getActivity(), R.layout.listview_doubleline_with_flip, checks, selectedChecks, selectable, base.getBasedCurrency(), base.getOrderLongTime());
        orderListAdapter.notifyDataSetChanged();

        orderListAdapter.setOnItemClickListner(this);
        orderListview.setAdapter(orderListAdapter);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View footer = inflater.inflate(R.layout.clear_footer, null);

        // The footer sits at position checks.size(). A tap on it makes checks.get throw
        // IndexOutOfBoundsException, which the item listener below catches.
        orderListview.addFooterView(footer);

        toggleTableLayout = (Button)rootView.findViewById(R.id.toggleTableLayout);
        final Button toggleSort = (Button)rootView.findViewById(R.id.toggleSort);

        // The dialog callback switches on the codes, not the labels, so the localized labels do
        // not affect which sort is applied.
        final ArrayList<SimpleItemModel> sortStrings = new ArrayList<SimpleItemModel>();

        sortStrings.add(new SimpleItemModel(1L, getResources().getString(R.string.TimeElapsed), "time_elapsed"));
        sortStrings.add(new SimpleItemModel(2L, getResources().getString(R.string.SaleName), "name"));
        sortStrings.add(new SimpleItemModel(3L, getResources().getString(R.string.OrderNumberSort), "order_number"));

        // Same substring test as the grid buttons. The tests run in sequence, so the last match
        // sets the label; a stored string written by these handlers matches only one.
        if (base.getChecksOrderBy().contains("date_of_last_changed")) {
            toggleSort.setText(getResources().getString(R.string.TimeElapsed));
            toggleSort.setSelected(true);
        }

        if (base.getChecksOrderBy().contains("name")) {
            toggleSort.setText(getResources().getString(R.string.SaleName));
            toggleSort.setSelected(true);
        }

        if (base.getChecksOrderBy().contains("cloudId")) {
            toggleSort.setText(getResources().getString(R.string.OrderNumberSort));
            toggleSort.setSelected(true);
        }

        toggleSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .items(sortStrings)
                        .neutralText(getResources().getString(R.string.Back))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                String actualModel = sortStrings.get(which).getCode();

                                switch (actualModel) {
                                    case "time_elapsed":
                                        toggleOrderByMobile(toggleSort, getResources().getString(R.string.TimeElapsed), "o.date_of_last_changed ASC", "o.date_of_last_changed DESC");
                                        break;
                                    case "name":
                                        toggleOrderByMobile(toggleSort, getResources().getString(R.string.SaleName), "tc.ordinal_number ASC, t.ordinal_number ASC, c.fullname ASC, o.name ASC",
                                                "tc.ordinal_number DESC, t.ordinal_number DESC, c.fullname DESC, o.name DESC");
                                        break;
                                    case "order_number":
                                        toggleOrderByMobile(toggleSort, getResources().getString(R.string.OrderNumberSort), "o.cloudId ASC", "o.cloudId DESC");
                                        break;
                                }
                            }
                        })
                        .show();
            }
        });

        final Button toggleObjects = (Button)rootView.findViewById(R.id.toggleObjects);

        // "All" is always first. The table and customer entries appear only when their preferences
        // are enabled, and the button is hidden when neither is, which leaves the "all" filter in
        // place.
        final ArrayList<SimpleItemModel> objectsStrings = new ArrayList<SimpleItemModel>();

        objectsStrings.add(new SimpleItemModel(1L, getResources().getString(R.string.All), "all"));

        if (base.isPref_use_tables())
            objectsStrings.add(new SimpleItemModel(2L, getResources().getString(R.string.OnlyTables), "tables"));

        if (base.isPref_use_customers())
            objectsStrings.add(new SimpleItemModel(3L, getResources().getString(R.string.OnlyCustomers), "customers"));

        if (!base.isPref_use_tables() && !base.isPref_use_customers())
            toggleObjects.setVisibility(View.GONE);

        toggleObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .items(objectsStrings)
                        .neutralText(getResources().getString(R.string.Back))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                toggleObjects.setText(objectsStrings.get(which).getName());
                                // The button is highlighted for any filter other than "all".
                                toggleObjects.setSelected(!objectsStrings.get(which).getCode().equals("all"));
                                toggleView(objectsStrings.get(which).getCode());
                            }
                        })
                        .show();
            }
        });


        // A locked order only shows a long toast. In selection mode the tap flips the row
        // wrapper's activated state and mirrors it into the checkbox; otherwise the order is
        // opened in the cashdesk.
        orderListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // Is locked ?
                    if (checks.get(position).isLocked()) {
                        Toast.makeText(getActivity(), "Objednávka je uzamčena - probíhá synchronizace nebo platba. Zkuste to za chvíli.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (selectable) {
                        RelativeLayout orderWrapper = (RelativeLayout)view.findViewById(R.id.orderwrapper);
                        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
                        orderWrapper.setActivated(!orderWrapper.isActivated());
                        checkBox.setChecked(orderWrapper.isActivated());
                    } else {
                        openCashdeskWithOrder(checks.get(position));
                    }
                } catch (IndexOutOfBoundsException e){
                }
            }
        });

        flashOrder = null;
    }

    /**
     * Adapter tap callback with the same lock check; taps are ignored in selection mode.
     */
    @Override
    public void OnItemClicked(Orders order) {
        if (order.isLocked()) {
            Toast.makeText(getActivity(), "Objednávka je uzamčena - probíhá synchronizace nebo platba. Zkuste to za chvíli.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!selectable) {
            openCashdeskWithOrder(order);
        }
    }

    /**
     * Remembers the order as flashOrder and reloads the list.
     */
    public void update(Orders order) {
        flashOrder = order;
        initChecksData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the refresh loop so it no longer reloads for a view that is gone.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {

        switch (paramMenuItem.getItemId()) {
            case R.id.changename:

                // Starting another action abandons any unfinished merge, so its saved placeholder
                // order is deleted.
                if (pendingMergeOrder != null) {
                    pendingMergeOrder.delete();
                    pendingMergeOrder = null;
                }

                // This action is only enabled with exactly one selected order, so element 0 is the
                // target.
                final Orders changeOrder = selectedChecks.get(0);

                final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                        .neutralText(getResources().getString(R.string.Back))
                        .customView(R.layout.name_of_order, false)
                        .build();

                View view = modal_name.getCustomView();
                Button button_name = (Button)view.findViewById(R.id.button);
                final TextView name_of_order = (TextView)view.findViewById(R.id.name);


                button_name.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        try {

                            // Empty input keeps the current name. The order is then saved and
                            // selection mode is left; the dialog closes even when a
                            // NullPointerException was swallowed.
                            if (name_of_order.getText().toString().isEmpty()) {
                                changeOrder.setName(changeOrder.getName());
                            } else {
                                changeOrder.setName(name_of_order.getText().toString());
                            }

                            changeOrder.save();
                            toggleSelect();

                        } catch (NullPointerException n) {
                        }

                        modal_name.dismiss();
                    }

                });


                name_of_order.setHint(changeOrder.getName());


                modal_name.show();
                break;
            case R.id.changetable:

                if (pendingMergeOrder != null) {
                    pendingMergeOrder.delete();
                    pendingMergeOrder = null;
                }

                // With activated tables, the floor plan dialog opens if any floor plan is
                // activated, otherwise the plain table list; the chosen table comes back through
                // onTableDialogClicked or setNameOfOrder. With no tables, a text dialog opens
                // whose callback detaches the order from its table and ignores the typed text.
                From floorplans_data = new Select().from(FloorPlans.class).where("activated=?", true);
                final boolean isFloorPlansActive = floorplans_data.exists();

                From all_table_data = new Select().from(Tables.class).where("activated=?", true);
                final boolean isActiveTables = all_table_data.exists();

                if (isActiveTables) {
                    if (isFloorPlansActive) {
                        initFloorPlanDialog(null);
                    } else {
                        initTableDialog(null);
                    }
                } else {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.NameOfOrder)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .neutralText(getActivity().getResources().getString(R.string.Back))
                            .input(selectedChecks.get(0).getName(), "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    selectedChecks.get(0).setTable(null);
                                    selectedChecks.get(0).save();

                                    // The sync flag is set after save, then the order goes to the
                                    // host's closeTransaction.
                                    selectedChecks.get(0).setNeed_send_to_bo(true);
                                    closeTransaction(selectedChecks.get(0));
                                    toggleSelect();
                                }
                            })
                            .show();
                }
                break;
            case R.id.filter:
                    sortAndFilter();
                break;
            case R.id.merge:
                mergeOrder();
                break;
            case R.id.select:
                toggleSelect();
                break;
            case R.id.split:

                // With the shift module active, splitting needs an open shift. Outside the
                // backoffice getCurrentShift is null, so the toast is shown there too.
                if (base.isActiveShiftModule()) {
                    Shifts shift = getCurrentShift();

                    if (shift == null) {
                        Toast.makeText(getActivity(), "Směna je zavřena", Toast.LENGTH_SHORT).show();

                        return true;
                    }
                }

                // SplitCheckActivity receives only the selected order's id under the "order"
                // extra.
                Intent intent = new Intent(getActivity(), SplitCheckActivity.class);
                intent.putExtra("order", selectedChecks.get(0).getId());
                this.startActivity(intent);

                break;
            case R.id.transfer: {

                if (pendingMergeOrder != null) {
                    pendingMergeOrder.delete();
                    pendingMergeOrder = null;
                }

                // Parallel lists: the dialog position which picks the employee at the same index.
                final ArrayList employees = new ArrayList();
                final ArrayList<String> employees_strings = new ArrayList<String>();

                final List<Employees> employees_db = new Select().from(Employees.class).where("active=?", true).orderBy("firstname ASC").execute();
                for (Employees l : employees_db) {
                    employees.add(l);
                    employees_strings.add(l.getFirstname() + " " + l.getSurname());
                }


                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(employees_strings)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Reassigns the order to the chosen employee, flags it for sync,
                                // closes the transaction and leaves selection mode.
                                selectedChecks.get(0).setEmployee((Employees) employees.get(which));
                                selectedChecks.get(0).save();
                                selectedChecks.get(0).setNeed_send_to_bo(true);
                                closeTransaction(selectedChecks.get(0));
                                toggleSelect();
                            }
                        })
                    .show();
            }
            break;
        }

        return true;
    }


    /**
     * Leaves the mode unchanged when the shift module is active and no shift is open. Otherwise it
     * discards a pending merge, flips the mode and reloads. It also turns off table clicks in a
     * parent TableMapFragment while selecting and turns them back on afterwards.
     */
    private void toggleSelect() {


        if (base.isActiveShiftModule()) {
            Shifts shift = getCurrentShift();

            if (shift == null) {
                return;
            }
        }

        if (pendingMergeOrder != null) {
            pendingMergeOrder.delete();
            pendingMergeOrder = null;
        }

        selectable = !selectable;
        initChecksData();

        if (getParentFragment() instanceof TableMapFragment) {
            ((TableMapFragment)getParentFragment()).setTableClicksEnabled(!selectable);
        }

        // Entering selection shows the done icon and hides the phone add button. Leaving restores
        // the edit icon and the add button and disables every selection-only action, because the
        // selection is about to be cleared.
        if (selectable) {
            MenuItem actionSelect = menu.findItem(R.id.select);
            if (actionSelect != null) {
                actionSelect.setIcon(R.drawable.ic_action_done);
            }
            if (isPhone()) {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.btn_add);
                fab.setVisibility(View.GONE);
            }
        } else {
            MenuItem actionSelect = menu.findItem(R.id.select);
            if (actionSelect != null) {
                actionSelect.setIcon(R.drawable.ic_action_edit);
            }

            if (isPhone()) {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.btn_add);
                fab.setVisibility(View.VISIBLE);
            }

            MenuItem actionSplit = menu.findItem(R.id.split);
            if (actionSplit != null) {
                actionSplit.setEnabled(false);
            }

            MenuItem actionMerge = menu.findItem(R.id.merge);
            if (actionMerge != null) {
                actionMerge.setEnabled(false);
            }

            MenuItem actionChangetable = menu.findItem(R.id.changetable);
            if (actionChangetable != null) {
                actionChangetable.setEnabled(false);
            }

            MenuItem actionTransfer = menu.findItem(R.id.transfer);
            if (actionTransfer != null) {
                actionTransfer.setEnabled(false);
            }

            MenuItem actionChangename = menu.findItem(R.id.changename);
            if (actionChangename != null) {
                actionChangename.setEnabled(false);
            }
        }

        // Cleared after the reload, so each toggle starts with an empty selection.
        selectedChecks.clear();
    }

    /**
     * The merge target is created and saved before its table or name is chosen, so it already has
     * an id for the item reassignment. Its employee comes from the host and is null outside the
     * backoffice.
     */
    private void mergeOrder() {
        // Create new order for tables

        Orders new_order = new Orders(getActivity(), base);
        new_order.setStatus(Base.STATUS_ORDER);
        new_order.setDate_of_created(System.currentTimeMillis());
        new_order.setDate_of_last_changed(System.currentTimeMillis());
        new_order.setEmployee(getLoggedEmployee());
        new_order.save();

        From floorplans_data = new Select().from(FloorPlans.class).where("activated=?", true);
        final boolean isFloorPlansActive = floorplans_data.exists();

        From all_table_data = new Select().from(Tables.class).where("activated=?", true);
        boolean isActiveTables = all_table_data.exists();

        // Set before any dialog opens, because the table callbacks check this field to route the
        // choice to handleMergeToTable.
        pendingMergeOrder = new_order;

        if (isActiveTables) {
            if (isFloorPlansActive) {
                initFloorPlanDialog(null);
            } else {
                initTableDialog(null);
            }
        } else {
            showMergeNameDialog(new_order);
        }
    }

    /**
     * Back deletes the saved placeholder. The button names the target: empty input appends " - 1"
     * to the current name, e.g. "Table 5" becomes "Table 5 - 1"; typed text is used as is.
     */
    private void showMergeNameDialog(final Orders mergeOrder) {
        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (pendingMergeOrder != null) {
                            pendingMergeOrder.delete();
                            pendingMergeOrder = null;
                        }
                    }
                })
                .customView(R.layout.name_of_order, false)
                .build();

        View view = modal_name.getCustomView();
        Button button = (Button)view.findViewById(R.id.button);

        final TextView name_of_order = (TextView)view.findViewById(R.id.name);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {
                    if (name_of_order.getText().toString().isEmpty()) {
                        mergeOrder.setName(mergeOrder.getName() + " - 1");
                    } else {
                        mergeOrder.setName(name_of_order.getText().toString());
                    }

                    // Cleared before merging, so later cleanup cannot delete the order that now
                    // holds the merged items.
                    pendingMergeOrder = null;
                    mergeOrder(mergeOrder);
                } catch (NullPointerException n) {
                }

                modal_name.dismiss();
            }

        });

        name_of_order.setHint(mergeOrder.getName() + " - 1");
        modal_name.show();
    }

    /**
     * For each selected source, all its ItemsInOrder rows are moved to the target and the source
     * is marked STATUS_REMOVE, flagged, saved and closed. The target is then flagged, saved and
     * passed to FinishTransaction, which closes it and resets the UI. The target must not be in
     * selectedChecks, or it would be marked removed.
     */
    private void mergeOrder(Orders mergeOrder) {
        for (Orders order : selectedChecks) {
            // The target id is concatenated into the SET clause; the source id is bound as a
            // parameter.
            new Update(ItemsInOrder.class).set("orders = " + mergeOrder.getId()).where("orders = ?", order.getId()).execute();
            order.setStatus(Base.STATUS_REMOVE);
            order.setNeed_send_to_bo(true);
            order.save();

            closeTransaction(order);
        }
        mergeOrder.setNeed_send_to_bo(true);
        mergeOrder.save();
        FinishTransaction(mergeOrder);
    }


    /**
     * Enabling rules: split, change table, transfer and rename need exactly one selected order,
     * and merge needs more than one. Example: with two ticked, only merge is enabled; unticking
     * one enables the other four and disables merge.
     */
    @Override
    public void OnItemCheckboxClicked(Orders order, boolean isChecked) {

        if (isChecked) {
            selectedChecks.add(order);
        } else {
            selectedChecks.remove(order);
        }

        MenuItem actionSplit = menu.findItem(R.id.split);
        if (actionSplit != null) {
            actionSplit.setEnabled(selectedChecks.size() == 1);
        }

        MenuItem actionMerge = menu.findItem(R.id.merge);
        if (actionMerge != null) {
            actionMerge.setEnabled(selectedChecks.size() > 1);
        }

        MenuItem actionChangetable = menu.findItem(R.id.changetable);
        if (actionChangetable != null) {
            actionChangetable.setEnabled(selectedChecks.size() == 1);
        }

        MenuItem actionTransfer = menu.findItem(R.id.transfer);
        if (actionTransfer != null) {
            actionTransfer.setEnabled(selectedChecks.size() == 1);
        }


        MenuItem actionChangename = menu.findItem(R.id.changename);
        if (actionChangename != null) {
            actionChangename.setEnabled(selectedChecks.size() == 1);
        }
    }

    /**
     * Common reset after processing. Only a model whose class is exactly Orders is closed. The
     * loading dialog is dismissed even when the menu is missing; after that, selection is forced
     * off, the list reloaded, icon and add button restored, selection-only actions disabled and
     * the selection cleared.
     */
    @Override
    public void FinishOrder(Object model) {
        if (model != null && Orders.class.equals(model.getClass())) {
            Orders order = (Orders) model;

            if (order != null) {
                closeTransaction(order);
            }
        }


        pDialog.dismiss();

        if (menu == null) {
            return;
        }

        selectable = false;

        initChecksData();

        MenuItem actionSelect = menu.findItem(R.id.select);

        if (actionSelect != null) {
            actionSelect.setIcon(R.drawable.ic_action_edit);
        }

        if (isPhone()) {
            final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.btn_add);
            fab.setVisibility(View.VISIBLE);
        }

        MenuItem actionSplit = menu.findItem(R.id.split);
        if (actionSplit != null) {
            actionSplit.setEnabled(false);
        }

        MenuItem actionMerge = menu.findItem(R.id.merge);
        if (actionMerge != null) {
            actionMerge.setEnabled(false);
        }

        MenuItem actionChangetable = menu.findItem(R.id.changetable);
        if (actionChangetable != null) {
            actionChangetable.setEnabled(false);
        }

        MenuItem actionTransfer = menu.findItem(R.id.transfer);
        if (actionTransfer != null) {
            actionTransfer.setEnabled(false);
        }

        MenuItem actionChangename = menu.findItem(R.id.changename);
        if (actionChangename != null) {
            actionChangename.setEnabled(false);
        }

        selectedChecks.clear();
    }

    /**
     * Forwards Orders models to FinishOrder, which also closes their transaction.
     */
    @Override
    public void FinishTransaction(Object model) {
        if (Orders.class.equals(model.getClass()))
            FinishOrder((Orders)model);
    }

	/**
	 * A print result triggers a reload only outside selection mode.
	 */
	@Override
    public void OrderPrinted(Orders order, int status, String message) {
        if (!selectable)
            initChecksData();
    }


    /**
     * A pending merge takes priority, so a table pick completes the merge. Otherwise the first
     * selected order is moved to the table, saved, flagged, closed, selection mode is left and a
     * parent floor plan is refreshed. With nothing selected nothing happens.
     */
    @Override
    public void onTableDialogClicked(Tables table, boolean isChecked) {
        if (pendingMergeOrder != null) {
            handleMergeToTable(table);
            return;
        }

        if (selectedChecks.size() > 0) {
            selectedChecks.get(0).setTable(table);
            selectedChecks.get(0).save();
            selectedChecks.get(0).setNeed_send_to_bo(true);
            closeTransaction(selectedChecks.get(0));
            toggleSelect();

            if (getParentFragment() instanceof TableMapFragment) {
                ((TableMapFragment)getParentFragment()).refreshFloorPlanFragment();
            }
        }
    }

    /**
     * Looks for status 2 orders already on the chosen table. If there are any, the user picks
     * between a new order and merging into one of them. The first list entry is the new-order
     * option, so which - 1 indexes the existing orders. Example label: an order created 150000 ms
     * ago gives toMinutes 2, shown after its total price.
     */
    private void handleMergeToTable(final Tables table) {
        List<Orders> openedOrdersOnTable = new Select().from(Orders.class).where("status = ? AND tables = ?", 2, table.getId()).execute();

        if (openedOrdersOnTable != null && openedOrdersOnTable.size() > 0) {
            final ArrayList ordersDb = new ArrayList();
            final ArrayList<String> employees_strings = new ArrayList<String>();

            employees_strings.add(getActivity().getResources().getString(R.string.SaveAsNewOrder));

            for (Orders l : openedOrdersOnTable) {
                Date curDate = new Date();
                long curDateTimeStamp = curDate.getTime();
                long diff = curDateTimeStamp - l.getDate_of_created();

                String timeElapsed = getActivity().getResources().getString(R.string.Before) + " " + String.format("%d ", TimeUnit.MILLISECONDS.toMinutes(diff)) + " " + getActivity().getResources().getString(R.string.min);

                ordersDb.add(l);
                employees_strings.add(base.getTotalPriceOfOrder(l)+" | "+timeElapsed);
            }

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.SaveAs)
                    .items(employees_strings)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                            // Option 0: the placeholder takes the table and the table's name and
                            // becomes the merge target.
                            if (which == 0) {
                                pendingMergeOrder.setTable(table);
                                pendingMergeOrder.setName(table.getName());

                                mergeOrder(pendingMergeOrder);
                            } else {
                                // An existing order becomes the target. The placeholder is
                                // deleted, and the chosen order is removed from the selection so
                                // the merge loop neither moves its items onto itself nor marks it
                                // removed.
                                Orders planned_order = (Orders)ordersDb.get(which - 1);

                                pendingMergeOrder.delete();
                                selectedChecks.remove(planned_order);

                                mergeOrder(planned_order);
                            }

                            // Cleared after either branch. Dismissing the dialog without a choice
                            // leaves it set, and the next action that checks it deletes the
                            // placeholder.
                            pendingMergeOrder = null;

                            if (getParentFragment() instanceof TableMapFragment) {
                                ((TableMapFragment)getParentFragment()).refreshFloorPlanFragment();
                            }
                        }
                    })
                    .show();
        } else {
            // No open order on the table: the placeholder takes the table and its name and
            // receives the merge directly.
            pendingMergeOrder.setTable(table);
            pendingMergeOrder.setName(table.getName());

            mergeOrder(pendingMergeOrder);

            pendingMergeOrder = null;

            if (getParentFragment() instanceof TableMapFragment) {
                ((TableMapFragment)getParentFragment()).refreshFloorPlanFragment();
            }
        }
    }

    /**
     * Same routing as onTableDialogClicked: a pending merge first, otherwise the first selected
     * order moves to the table.
     */
    @Override
    public void setNameOfOrder(Tables table) {
        if (pendingMergeOrder != null) {
            handleMergeToTable(table);
            return;
        }

        if (selectedChecks.size() > 0) {
            selectedChecks.get(0).setTable(table);
            selectedChecks.get(0).save();
            selectedChecks.get(0).setNeed_send_to_bo(true);
            closeTransaction(selectedChecks.get(0));
            toggleSelect();

            if (getParentFragment() instanceof TableMapFragment) {
                ((TableMapFragment)getParentFragment()).refreshFloorPlanFragment();
            }
        }
    }

    /**
     * A chosen category opens the table list for it, and a chosen floor plan opens the floor plan
     * dialog; both report back to this fragment.
     */
    @Override
    public void onTableCategoryDialogClicked(cz.welrario.pos.models.TableCategories tc, boolean autoCreateOnly) {
        initTableDialog(tc);
    }

    @Override
    public void onFloorPlanDialogClicked(cz.welrario.pos.models.FloorPlans floorPlan, boolean autoCreateOnly) {
        initFloorPlanDialog(floorPlan);
    }

	/**
	 * The remaining Base callbacks have no effect on this screen.
	 */
	@Override
	public void TransactionNotSend(Object model, String message) { }

	@Override
	public void CancalInvoice(boolean status) {
		
	}

	@Override
    public void FinishEET(final Orders order)
    {

    }

    @Override
    public void UpdateCustomer(Customers customer)
    {
    }

    @Override
    public void UpdateOrder(cz.welrario.pos.models.Orders o) {
    }

    @Override
    public void ReorderItem() {
        // Cheksfragment nedělá nic
    }

    @Override
    public void SendMessage(String message) {
    }

    /**
     * Both helpers show a TablesDialog with this fragment as listener, so picks return through the
     * TablesDialog callbacks above. null is passed when no category or floor plan has been chosen
     * yet.
     */
    private void initTableDialog(TableCategories tc) {
        TablesDialog tablesDialog = new TablesDialog(getActivity(), base, tc, false);
        tablesDialog.setOnEventListner(this);
        tablesDialog.show();
    }

    private void initFloorPlanDialog(cz.welrario.pos.models.FloorPlans floorPlan) {


        TablesDialog tablesDialog = new TablesDialog(getActivity(), base, floorPlan, false);
        tablesDialog.setOnEventListner(this);
        tablesDialog.show();
    }
}
