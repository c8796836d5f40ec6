/*
 * Builds the recipe editor view in the constructor and keeps three things in step: the entries
 * list shared with the RecipeItemAdapter, the search results held twice (Element objects in found,
 * their names in foundAdapter, in the same order), and the total label. Typing in the search field
 * runs search. A tap on a result or handleScannedBarcode runs add, and both add and the adapter's
 * change callback run updateTotal. The listener must be set through setListener before the scan
 * button or Save is pressed, because both call it directly.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.R;
import cz.welrario.pos.adapter.RecipeItemAdapter;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.RecipeEntry;
import cz.welrario.pos.utils.Utils;

/**
 * Edits a copy of a recipe: stock elements are added by name search or scanned barcode (adding one
 * again raises its quantity by 1), quantities are edited or rows removed in the list. The total is
 * the sum of quantity × price of the item linked to each element; saving hands back the entries
 * and that total.
 */
public class RecipeBuilderDialog extends CustomDialog {

    public interface RecipeBuilderListener {
        void onRecipeConfirmed(ArrayList<RecipeEntry> entries, double totalPrice);

        void onScanRequested();
    }

    /**
     * Working copy of the recipe passed in; the adapter edits this same list, so rows added or
     * removed here do not change the caller's list.
     */
    protected ArrayList<RecipeEntry> entries;
    protected String currency;
    protected RecipeItemAdapter adapter;
    protected TextView total;
    /**
     * Kept parallel to foundAdapter: row n of the results ListView is found.get(n), which the
     * click handler relies on.
     */
    protected List<Element> found = new ArrayList<>();
    protected ArrayAdapter<String> foundAdapter;
    protected RecipeBuilderListener listener;

    public RecipeBuilderDialog(Context context, ArrayList<RecipeEntry> recipe, String currency) {
        super(context);
        this.entries = new ArrayList<>(recipe);
        this.currency = currency;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_recipe_builder, null);
        total = view.findViewById(R.id.recipe_builder_total);
        adapter = new RecipeItemAdapter(entries, true);
        // Quantity edits and row removals in the list recompute the total through this callback.
        adapter.setOnRecipeChangedListener(this::updateTotal);
        RecyclerView list = view.findViewById(R.id.recipe_builder_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        foundAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView results = view.findViewById(R.id.recipe_builder_results);
        results.setAdapter(foundAdapter);
        // position indexes found directly; search clears and refills both lists together, so the
        // indexes stay aligned.
        results.setOnItemClickListener((parent, row, position, id) -> add(found.get(position)));
        EditText search = view.findViewById(R.id.recipe_builder_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs a database query on every keystroke; surrounding spaces are dropped, so "
                // cola " searches the same as "cola".
                search(s.toString().trim());
            }
        });
        view.findViewById(R.id.recipe_builder_scan).setOnClickListener(v -> listener.onScanRequested());
        // Fills the label from the copied entries before the dialog is shown.
        updateTotal();
        // Save recomputes the total instead of reading the label, so the value handed back matches
        // the entries at that moment.
        materialDialog.title(R.string.item_dialog___compose)
                .customView(view, false)
                .positiveText(R.string.Save)
                .negativeText(R.string.Back)
                .onPositive((dialog, which) -> listener.onRecipeConfirmed(entries, updateTotal()));
    }

    public void setListener(RecipeBuilderListener listener) {
        this.listener = listener;
    }

    public void handleScannedBarcode(String barcode) {
        // executeSingle gives the first matching row or null; an unknown barcode only shows a
        // toast and leaves the recipe unchanged.
        Element element = new Select().from(Element.class).where("barcode = ?", barcode).executeSingle();
        if (element != null) {
            add(element);
        } else {
            Toast.makeText(context, R.string.BarcodeNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    protected void search(String text) {
        found.clear();
        foundAdapter.clear();
        // Empty text leaves both lists empty, so clearing the field hides the results.
        if (!text.isEmpty()) {
            // Matches names that contain the text anywhere, or a barcode equal to it, sorted by
            // name and capped at 20 rows; e.g. "ol" finds "Cola" and "Olive oil".
            found.addAll(new Select().from(Element.class).where("name LIKE ? OR barcode = ?", "%" + text + "%", text).orderBy("name ASC").limit(20).execute());
            for (Element element : found) {
                foundAdapter.add(element.getName());
            }
        }
    }

    protected void add(Element element) {
        int i = 0;
        // Linear scan for an entry of the same element, compared by cloud id; i ends at
        // entries.size() when none matches.
        while (i < entries.size() && entries.get(i).getElement().getCloudId() != element.getCloudId()) {
            i++;
        }
        if (i < entries.size()) {
            // Replaces the row with a new RecipeEntry instead of changing it, e.g. an entry with
            // quantity 2 becomes a new entry with quantity 3.
            entries.set(i, new RecipeEntry(element, entries.get(i).getQuantity() + 1));
        } else {
            entries.add(new RecipeEntry(element, 1));
        }
        // Full refresh, because a row may have been replaced or appended.
        adapter.notifyDataSetChanged();
        updateTotal();
    }

    protected double updateTotal() {
        double sum = 0;
        for (RecipeEntry entry : entries) {
            // One query per entry: the item linked to the element supplies the price. Elements
            // with no item, a null price or a price of 0 or less add nothing. Example: quantities
            // 2 and 3 at prices 30 and 10 give 90.
            Items item = new Select().from(Items.class).where("element = ?", entry.getElement().getId()).executeSingle();
            if (item != null && item.getPrice() != null && item.getPrice() > 0) {
                sum += item.getPrice() * entry.getQuantity();
            }
        }
        // The sum is formatted by Utils.normalizeMoney and followed by the currency string given
        // to the constructor.
        total.setText(context.getString(R.string.recipe_cost_total, Utils.normalizeMoney(sum) + " " + currency));
        return sum;
    }
}
