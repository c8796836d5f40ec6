/*
 * Shows the local item list in pages of five rows, with text search, an
 * all/active/inactive/custom-compose filter, barcode scanning and a pull-to-refresh that downloads
 * items through ItemsSync. The static items list is the single buffer behind the adapter: refresh,
 * setDataAdapter and additems clear it or append to it and then pass it to itemsListAdapter.
 * totalCount holds the full match count, so scrolling knows when to stop paging. onCreateView must
 * call initView before setDataAdapter, because the scroll listener set up there uses the swipe
 * layout. Item taps, scans and the not-found dialog all lead to goToDetail, which stores the item
 * id or barcode in default shared preferences before opening ItemDetailFragment.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.welrario.pos.adapter.ItemsListAdapter;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.sync.ItemsSync;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Of the callbacks below, only the item click, the sync results and the create-item callback do
 * anything; the order, invoice, customer, printing and progress callbacks are left empty.
 */
public class ItemsFragment extends Fragment implements ItemsListAdapter.ItemsInterface, Base.BaseInterface, WelrarioSync.WelrarioSyncInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface {
    private static final String SETTINGS = null;
    /**
     * These are static, so they outlive one instance; onDestroy clears them only while they still
     * point at this instance's view.
     */
    static ListView itemsListview;
    static ItemsListAdapter itemsListAdapter;

    LoadingDialog pDialog;
    public String date = null;
    /**
     * Static buffer of the rows on screen, shared across instances and handed to the adapter by
     * each loader after it is cleared or extended.
     */
    static ArrayList<Items> items = new ArrayList<Items>();
    public long dateSql;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    BarcodeNotFoundDialog barcodeNotFoundDialog;
    /**
     * Number of rows that match the current search and filter, counted without a limit; the scroll
     * listener compares it with items.size() to decide whether another page exists.
     */
    int totalCount = 0;
    protected ItemsSync itemsSync;

    JSONParser jParser = new JSONParser();
    View rootView = null;
    /**
     * Set in onDestroy so that sync callbacks arriving afterwards return before touching views.
     */
    private boolean isDestroyed = false;
    /**
     * Stops the scroll listener from starting a second page load while one is running; additems
     * resets it.
     */
    protected boolean loading;
    private SharedPreferences prefs;
    private Base base;
    /**
     * Lower-cased ASCII search words; an empty array means no search, which makes the loaders use
     * the name-ordered listing and allows pull-to-refresh.
     */
    protected String[] search = new String[0];
    /**
     * Index chosen in the filter dialog and read by applyFilter: 0 all, 1 active, 2 inactive, 3
     * custom compose.
     */
    protected int activeFilter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.items_fragment, container, false);
        pDialog = new LoadingDialog(getActivity());
        setHasOptionsMenu(true);

        base = new Base(getActivity(), "ItemsFragment");
        base.setOnExecuteListner(this);

        // Keeps the soft keyboard hidden when the list opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // On tablets the list pane gets weight 0.4 and the detail pane 0.6, a 40/60 split of the
        // width; onDestroy restores 1.0 and 0.0.
        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout fl = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f);
            fl.setLayoutParams(lp);

            FrameLayout fl2 = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.6f);
            fl2.setLayoutParams(lp2);
        }

        // Clears the shared static buffer so rows left by an earlier instance are not shown.
        items.clear();
        initView();
        setDataAdapter();

        // The sync object only starts work from the pull-to-refresh confirmation in initView.
        itemsSync = new ItemsSync(getContext(), base);
        itemsSync.setOnEventListner(this);

        barcodeNotFoundDialog = new BarcodeNotFoundDialog(getContext(), base);
        barcodeNotFoundDialog.setOnEventListner(this);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so items already in it do not stay next to this fragment's
        // entries.
        menu.clear();

        inflater.inflate(R.menu.menu_items, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(getActivity().getResources().getString(R.string.items_fragment___search_hint));

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        if (null != searchManager)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard; results already follow each keystroke in
                // onQueryTextChange.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // A search starts at two characters; shorter text resets search and reloads the
                // unfiltered list.
                if (query.length() >= 2) {
                    String normalized = query;
                    // NFD splits accented letters into a base letter plus combining marks, and the
                    // next line removes every non-ASCII character, so "Čaj" becomes "Caj" and then
                    // "caj".
                    normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD);
                    normalized = normalized.replaceAll("[^\\p{ASCII}]", "");
                    normalized = normalized.toLowerCase();

                    // Splitting on single spaces turns "green tea" into two words; a double space
                    // adds an empty word between them, and trailing empty words are dropped.
                    search = normalized.split(" ");

                    if (normalized != null) {
                        // Loads the first five matches and counts all matches in a separate query,
                        // so paging knows how many remain.
                        List<Items> new_items = applyFilter(new Select().from(Items.class).search(search)).limit(5).execute();
                        totalCount = applyFilter(new Select().from(Items.class).search(search)).count();
                        items.clear();

                        for (Items item : new_items) {
                            items.add(item);
                        }

                        // Notify the adapter about the dataset changes
                        itemsListAdapter.setItems(items);
                        itemsListAdapter.notifyDataSetChanged();

                        // Pull-to-refresh is turned off while search results are shown.
                        mSwipeRefreshLayout.setEnabled(false);
                    } else {
                        mSwipeRefreshLayout.setEnabled(true);
                        search = new String[0];
                        refresh();
                    }
                } else {
                    mSwipeRefreshLayout.setEnabled(true);
                    search = new String[0];
                    refresh();
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                this.additem();
                return true;

            case R.id.filter:
                this.showFilterMenu();
                return true;

            case R.id.barcode:
                // When base reports the built-in scanner, its scan app is started for a result,
                // which onActivityResult handles under REQUEST_CODE_SUNMI_SCAN; otherwise the
                // ZXing IntentIntegrator starts a scan through the activity.
                if(base.hasSunmiScanner()) {
                    Intent intent = new Intent("com.summi.scan");
                    intent.setPackage("com.sunmi.sunmiqrcodescanner");
                    intent.putExtra("CURRENT_PPI", 3);//current codeDensity
                    intent.putExtra("PLAY_SOUND", true);//Whether to play the prompt tone after the scan is successful
                    intent.putExtra("PLAY_VIBRATE", false);//Whether vibrate after the scan is successful
                    intent.putExtra("IDENTIFY_INVERSE_QR_CODE", true);
                    intent.putExtra("IDENTIFY_MORE_CODE", false);
                    intent.putExtra("IS_SHOW_SETTING", true);
                    intent.putExtra("IS_SHOW_ALBUM", true);
                    startActivityForResult(intent, Constant.REQUEST_CODE_SUNMI_SCAN);
                } else {
                    IntentIntegrator integrator = new IntentIntegrator(getActivity());
                    integrator.initiateScan();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The option order must match the case numbers in applyFilter; the fourth option, custom
     * compose, is added only when that module is enabled, so index 3 can only be picked then.
     */
    private void showFilterMenu() {
        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.filter_all));
        options.add(getString(R.string.filter_active));
        options.add(getString(R.string.filter_inactive));

        if(base.isModuleEnabled("custom_compose"))
            options.add(getString(R.string.filter_compose));

        new MaterialDialog.Builder(this.getActivity())
                .items(options)
                .itemsCallbackSingleChoice(this.activeFilter, (dialog, view, which, text) -> {
                    this.activeFilter = which;
                    refresh();

                    return true;
                })
                .positiveText(R.string.Save)
                .show();
    }

    /**
     * Adds a where clause for the chosen filter and returns the query; filter 0 or any other index
     * leaves it unchanged. Example: activeFilter 2 narrows a select of all items to rows with
     * active = 0.
     */
    private From applyFilter(From from) {
        switch (this.activeFilter) {
            case 0:
                break;

            case 1:
                return from.where("active = ?", 1);

            case 2:
                return from.where("active = ?", 0);

            case 3:
                return from.where("is_custom_compose = ?", 1);
        }

        return from;
    }

    /**
     * Reloads the first five items with the filter, using the search words while a search is
     * active and otherwise ordering by name descending.
     */
    public void refresh() {
        items.clear();
        List<Items> new_items;
        // Search results have no explicit order, while the plain listing is ordered by name
        // descending; additems uses the same two queries so its offset continues the same
        // sequence.
        if (search.length > 0) {
            new_items = applyFilter(new Select().from(Items.class).search(search)).limit(5).execute();
            totalCount = applyFilter(new Select().from(Items.class).search(search)).count();
        } else {
            new_items = applyFilter(new Select().from(Items.class)).orderBy("name DESC").limit(5).execute();
            totalCount = applyFilter(new Select().from(Items.class)).count();
        }
        for (Items item : new_items) {
            items.add(item);
        }
        // Shows the empty-view text instead of the list when nothing matched.
        itemsListview.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.empty_view).setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

        // Notify the adapter about the dataset changes
        itemsListAdapter.setItems(items);
        itemsListAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the first page and creates a new adapter. The empty view and list visibility are set
     * from this first result.
     */
    public void setDataAdapter() {
        // Ignores search; when onCreateView calls this, search still holds its initial empty
        // array.
        items.clear();
        List<Items> new_items = applyFilter(new Select().from(Items.class)).orderBy("name DESC").limit(5).execute();
        totalCount = applyFilter(new Select().from(Items.class)).count();

        for (Items item : new_items) {
            items.add(item);
        }
        // Check for an empty list
        if (items.size() == 0) {
            itemsListview = (ListView) rootView.findViewById(R.id.itemsListview);
            itemsListview.setVisibility(View.GONE);
            // Display empty text view
            TextView tv = (TextView) rootView.findViewById(R.id.empty_view);
            tv.setVisibility(View.VISIBLE);
        } else {
            itemsListview = (ListView) rootView.findViewById(R.id.itemsListview);
            itemsListview.setVisibility(View.VISIBLE);

            // Hide empty text view
            TextView tv = (TextView) rootView.findViewById(R.id.empty_view);
            tv.setVisibility(View.GONE);
        }

        // A new adapter is created on each call and bound to this fragment for item clicks.
        itemsListAdapter = new ItemsListAdapter(getActivity(),
                R.layout.listview_orderlist, items, base);
        itemsListAdapter.notifyDataSetChanged();
        itemsListview.setAdapter(itemsListAdapter);
        itemsListAdapter.setOnItemClickListner(this);
        itemsListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // When the last row is visible and the list is not empty, the next page is
                // requested, unless a load is running or every match is already loaded. Example:
                // with totalCount 12 and 10 rows shown, rows 11 and 12 are loaded; at 12 of 12
                // nothing happens.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {

                    if (loading == false && totalCount != items.size()) {
                        loading = true;
                        ItemsFragment.this.additems();
                    }
                }

                // Pull-to-refresh is allowed only at the top of the list with no active search, so
                // a downward swipe in the middle of the list scrolls instead of starting a
                // download.
                if (firstVisibleItem != -1) {
                    mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && search.length == 0);
                }
            }
        });
    }

    /**
     * Appends the next five rows, using the current row count as the offset: with 5 rows shown it
     * fetches rows 6 to 10 of the same query. It then resets loading so the scroll listener can
     * ask for the following page.
     */
    public void additems() {
        List<Items> new_items;

        if(search.length > 0)
            new_items = applyFilter(new Select().from(Items.class).search(search)).offset(items.size()).limit(5).execute();
        else
            new_items = applyFilter(new Select().from(Items.class)).orderBy("name DESC").offset(items.size()).limit(5).execute();

        for (Items item : new_items) {
            items.add(item);
        }
        loading = false;
        itemsListAdapter.setItems(items);
        itemsListAdapter.notifyDataSetChanged();
    }

    public void initView() {
        // The pull gesture only asks for confirmation; the download starts when Yes is pressed.
        mSwipeRefreshLayout = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Touching outside does not cancel this dialog, and with autoDismiss off each
                // button callback has to dismiss it itself.
                new MaterialDialog.Builder(ItemsFragment.this.getActivity())
                        .neutralText(ItemsFragment.this.getResources().getString(R.string.Back))
                        .positiveText(ItemsFragment.this.getResources().getString(R.string.Yes))
                        .content(ItemsFragment.this.getResources().getString(R.string.ConfirmDownloadAction))
                        .canceledOnTouchOutside(false)
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The spinner stays on until one of the sync result callbacks
                                // below turns it off.
                                ItemsFragment.this.mSwipeRefreshLayout.setRefreshing(true);
                                ItemsFragment.this.itemsSync.init();
                                dialog.dismiss();
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Back stops the spinner that the pull gesture started, without
                                // syncing.
                                ItemsFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                                dialog.dismiss();
                            }
                        })
                        .build().show();
            }
        });

        itemsListview = (ListView) rootView.findViewById(R.id.itemsListview);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives the full width back to the list pane and collapses the second pane.
        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout fl = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            fl.setLayoutParams(lp);

            FrameLayout fl2 = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            fl2.setLayoutParams(lp2);
        }
        // Sync callbacks check this flag and skip their view updates once it is set.
        isDestroyed = true;
        // The static list view and adapter are cleared only if they still belong to this
        // instance's view, so a newer instance that has already replaced them is not affected.
        if (rootView != null && itemsListview == rootView.findViewById(R.id.itemsListview)) {
            itemsListview = null;
            itemsListAdapter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void OnItemClicked(Items item) {
        goToDetail(item);
    }

    /**
     * Passes the item to ItemDetailFragment through default shared preferences. It stores the
     * saved id, or id 0 plus the barcode for an item with no id, such as one built from a scan.
     * commit writes synchronously before the transaction starts. Phones replace the list itself
     * under a named back-stack entry; tablets replace only the second pane.
     */
    private void goToDetail(Items item) {
        if (getResources().getBoolean(R.bool.is_phone)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            if(item.getId() == null) {
                editor.putLong("item_id", 0);
                editor.putString("barcode", item.getBarcode());
            } else {
                editor.putLong("item_id", item.getId());
            }
            editor.commit();

            ItemDetailFragment ef = new ItemDetailFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, ef);
            ft.addToBackStack("ItemFragment");
            ft.commit();
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            if(item.getId() == null) {
                editor.putLong("item_id", 0);
                editor.putString("barcode", item.getBarcode());
            } else {
                editor.putLong("item_id", item.getId());
            }
            editor.commit();

            ItemDetailFragment ef = new ItemDetailFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.replace(R.id.second_pane, ef);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Opens an empty detail form by storing item id 0 with no barcode; the choice of pane matches
     * goToDetail.
     */
    protected void additem() {
        if (getResources().getBoolean(R.bool.is_phone)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putLong("item_id", 0);
            editor.commit();

            ItemDetailFragment ef = new ItemDetailFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, ef);
            ft.addToBackStack("ItemFragment");
            ft.commit();
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putLong("item_id", 0);
            editor.commit();

            ItemDetailFragment ef = new ItemDetailFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.replace(R.id.second_pane, ef);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void welrarioSyncProgress(String message) {

    }

    @Override
    public void welrarioSyncBackofficeIsOffline() {
        // Each sync callback returns early after onDestroy, then stops the spinner and reports the
        // outcome in a toast.
        if (isDestroyed) return;
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(ItemsFragment.this.getActivity(), getContext().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
    }

    @Override
    public void welrarioSyncSuccess(String message, Model type) {
        if (isDestroyed) return;
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(ItemsFragment.this.getActivity(), getContext().getString(R.string.DownloadComplete), Toast.LENGTH_LONG).show();
        // After a successful download the list is reloaded with the current search and filter.
        ItemsFragment.this.refresh();
    }

    @Override
    public void welrarioSyncFailure() {
        if (isDestroyed) return;
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(ItemsFragment.this.getActivity(), getContext().getString(R.string.DownloadFailure), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Checks two scan sources in turn: the built-in scanner's result list, and the ZXing
        // result parsed from the same intent. parseActivityResult returns null unless the request
        // code is IntentIntegrator's own.
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_CODE_SUNMI_SCAN) {
            // Only the first entry's VALUE field is used when several codes come back.
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>)intent.getExtras().getSerializable("data");
            HashMap<String, Object> barcode = data.get(0);
            getProductByScanner((String)barcode.get("VALUE"));
        }

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            try {
                getProductByScanner(scanResult.getContents());
            } catch (NullPointerException e) {
                Sentry.captureException(e);
            }
        }
    }

    /**
     * Finds one active item whose barcode field equals the fixed code, starts with it, or holds it
     * after a space. This lets a field with several space-separated codes match any of them.
     * Example: for code 123, the field "999 123" matches the third and fourth patterns, and "1234"
     * matches the second.
     */
    public void getProductByScanner(String barcode) {
        try {
            String fixedBarcode = Utils.fixBarcode(barcode.trim());
            Items items = new Select().from(Items.class).where("(barcode = ? OR barcode REGEXP ? OR barcode REGEXP ? OR barcode REGEXP ?)", fixedBarcode, "^" + Pattern.quote(fixedBarcode) + ".*$", "^.* " + Pattern.quote(fixedBarcode) + ".*$", "^.* " + Pattern.quote(fixedBarcode) + "$").where("active = ?", 1).executeSingle();

            // A found item opens its detail; with no match, the not-found dialog gets the raw
            // scanned code. An empty code that still matched an item triggers neither branch.
            if (!barcode.toString().isEmpty() && items != null) {
                goToDetail(items);
            } else if (items == null) {
                //jestli jsem nenasel
                barcodeNotFoundDialog.init(barcode, false);
                barcodeNotFoundDialog.show(false);
            }
        } catch (SQLiteException e) {
            // A query error is reported to Sentry and the scan is dropped without any message.
            Sentry.captureException(e);
        }
    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void CancalInvoice(boolean isNewOrder) {

    }

    @Override
    public void FinishOrder(Object order) {

    }

    @Override
    public void FinishEET(Orders orders) {

    }

    @Override
    public void FinishTransaction(Object transferModel) {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void attachCustomer(Customers customer) {

    }

    @Override
    public void OrderPrinted(Orders order, int status, String message) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void TransactionNotSend(Object object, String messaage) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void BarcodeNotFoundCreateItem(String barcode) {
        // Runs the lookup again before creating anything, so a matching active item that exists by
        // now is opened instead. Here the starts-with and contains patterns need a space after the
        // code, so "1234" does not match code 123, unlike in getProductByScanner.
        String fixedBarcode = Utils.fixBarcode(barcode.trim());
        Items items = new Select().from(Items.class).where("(barcode = ? OR barcode REGEXP ? OR barcode REGEXP ? OR barcode REGEXP ?)", fixedBarcode, "^" + Pattern.quote(fixedBarcode) + " .*$", "^.* " + Pattern.quote(fixedBarcode) + " .*$", "^.* " + Pattern.quote(fixedBarcode) + "$").where("active = ?", 1).executeSingle();

        if(items == null) {
            // The new item gets the raw barcode rather than the fixed one and has no id, so
            // goToDetail stores id 0 together with that barcode.
            Items newItem = new Items();
            newItem.setBarcode(barcode);

            goToDetail(newItem);
        } else {
            goToDetail(items);
        }
    }

    @Override
    public void BarcodeNotFoundCreateCustomer(String barcode) {

    }
}
