/*
 * Builds the floor plan from the database each time the fragment resumes. refreshFloorPlanFragment
 * clears the map, queries the active tables (limited to the chosen floor plan when one exists) and
 * places one coloured TextView per table, either at its stored grid position or in rows below the
 * positioned ones. The plan chooser changes floorPlan and redraws the map. A tap goes through
 * onTableClicked, which loads the table's open orders, and ends in openNewOrder or openOrder;
 * openOrder hands the order to MainBackofficeActivity and switches to the cash desk.
 */
package cz.welrario.pos;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.checks.ChecksFragment;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The floor plan: the active tables of one floor plan (all active tables when there is none) at
 * their map position in cells of 72 dp, coloured by their status, with the open orders beside it.
 * Tables without a position line up below, a row per table category. A tap on a table opens its
 * order in the cash desk, or offers a new order next to the open ones.
 */
public class TableMapFragment extends Fragment {

    /**
     * The number of unplaced tables in a row before the next row starts.
     */
    private static final int COLUMNS = 6;

    private Base base;
    private FrameLayout map;
    private FloorPlans floorPlan;
    /**
     * Read at the start of onTableClicked; while false, a tap on a table does nothing.
     */
    private boolean tableClicksEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.table_map_fragment, container, false);
        base = new Base(getActivity(), "TableMapFragment");
        map = rootView.findViewById(R.id.table_map);

        // The first activated plan is shown at start. With none, floorPlan stays null and every
        // active table is drawn.
        List<FloorPlans> plans = new Select().from(FloorPlans.class).where("activated=?", true).execute();
        floorPlan = plans.isEmpty() ? null : plans.get(0);
        // With several plans the button shows the current one and switches to another.
        Button choosePlan = rootView.findViewById(R.id.table_map_plans);
        choosePlan.setVisibility(plans.size() > 1 ? View.VISIBLE : View.GONE);
        // names follows the order of plans, so the index the dialog returns picks the matching
        // plan.
        List<String> names = new ArrayList<>();
        for (FloorPlans plan : plans) {
            names.add(plan.getName());
        }
        if (floorPlan != null) {
            choosePlan.setText(floorPlan.getName());
        }
        choosePlan.setOnClickListener(v -> new MaterialDialog.Builder(getActivity())
                .title(R.string.TableMap)
                .items(names)
                .itemsCallback((dialog, view, which, text) -> {
                    floorPlan = plans.get(which);
                    choosePlan.setText(text);
                    refreshFloorPlanFragment();
                })
                .show());

        // After recreation the child manager restores its ChecksFragment, so a new one is put in
        // only on first creation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.table_map_checks, ChecksFragment.newInstance(true)).commit();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is redrawn on every resume, so the table colours follow order changes made
        // elsewhere, such as in the cash desk.
        refreshFloorPlanFragment();
    }

    /**
     * Off while the open orders are being selected.
     */
    public void setTableClicksEnabled(boolean enabled) {
        tableClicksEnabled = enabled;
    }

    public void refreshFloorPlanFragment() {
        // Cleared first, otherwise each refresh would stack a second set of tables over the first.
        map.removeAllViews();
        // The left join keeps tables without a category. Sorting by category order and then by
        // table order makes the unplaced tables of one category follow each other.
        From<Tables> query = new Select().from(Tables.class).as("t")
                .leftJoin(TableCategories.class).as("tc").on("t.category = tc.id")
                .where("t.activated = ?", true);
        if (floorPlan != null) {
            query.join(FloorPlans.class).as("f").on("t.floor_plan_id = f.cloud_id").where("f.id = ?", floorPlan.getId());
        }
        List<Tables> tables = query.orderBy("tc.ordinal_number ASC, t.ordinal_number ASC").execute();

        float density = getResources().getDisplayMetrics().density, cell = 72 * density, gap = 4 * density;
        int row = 0, column = 0;
        // row becomes the lowest edge of all placed tables, rounded up, so unplaced tables start
        // below them. A table at y 2.5 with height 1 gives ceil(3.5) = 4. A height below 1 counts
        // as 1.
        for (Tables t : tables) {
            if (t.isMapMode()) {
                row = Math.max(row, (int) Math.ceil(t.getPosition_y() + Math.max(1, t.getHeight())));
            }
        }
        TableCategories category = null;
        for (Tables t : tables) {
            float x = t.isMapMode() ? t.getPosition_x() : column, y = t.isMapMode() ? t.getPosition_y() : row;
            int width = t.isMapMode() ? Math.max(1, t.getWidth()) : 1, height = t.isMapMode() ? Math.max(1, t.getHeight()) : 1;
            if (!t.isMapMode()) {
                // A new row starts when six tables fill the current row or when the category
                // differs from the previous unplaced table. It never starts before the first table
                // of a row, so no empty row appears. Seven tables of one category starting on row
                // 4 take columns 0 to 5 of row 4 and column 0 of row 5.
                if (column > 0 && (column >= COLUMNS || !Objects.equals(category, t.getCategory()))) {
                    column = 0;
                    y = ++row;
                }
                x = column++;
                category = t.getCategory();
            }

            GradientDrawable shape = new GradientDrawable();
            // Any shape value other than round draws a rectangle with corners rounded by 8 dp.
            shape.setShape("round".equals(t.getShape()) ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shape.setCornerRadius(gap * 2);
            shape.setColor(t.getStatusColor());
            TextView view = new TextView(getActivity());
            view.setBackground(shape);
            view.setText(t.getName());
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setRotation(t.getRotation());
            view.setOnClickListener(v -> onTableClicked(t));

            // Each table is shrunk by gap on every side, which leaves 8 dp between neighbours. At
            // density 2, a table at x 1 with width 2 gets a cell of 144 px, a left margin of 152
            // px and a width of 272 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (cell * width - 2 * gap), (int) (cell * height - 2 * gap));
            params.leftMargin = (int) (cell * x + gap);
            params.topMargin = (int) (cell * y + gap);
            map.addView(view, params);
        }
    }

    /**
     * Without an open order on the table a new one is made for it; otherwise the open orders are
     * offered, after "Save as new order".
     */
    private void onTableClicked(Tables table) {
        if (!tableClicksEnabled) {
            return;
        }
        // Oldest first, which sets the order of the rows in the dialog.
        List<Orders> orders = new Select().from(Orders.class).where("tables = ?", table.getId())
                .where("status IN (0,2,6,7,8)").orderBy("date_of_created ASC").execute();
        if (orders.isEmpty()) {
            openNewOrder(table);
            return;
        }
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.SaveAsNewOrder));
        for (Orders order : orders) {
            // Whole minutes since creation, rounded down: 150000 ms gives 2.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - order.getDate_of_created());
            labels.add(base.getTotalPriceOfOrder(order) + " | " + getString(R.string.Before) + " " + minutes + " " + getString(R.string.min));
        }
        new MaterialDialog.Builder(getActivity())
                .title(table.getName())
                .items(labels)
                .itemsCallback((dialog, view, which, text) -> {
                    // Row 0 is the new-order label, so each order row sits one place later than
                    // its index in orders.
                    if (which == 0) {
                        openNewOrder(table);
                    } else {
                        openOrder(orders.get(which - 1));
                    }
                })
                .neutralText(R.string.Back)
                .show();
    }

    private void openNewOrder(Tables table) {
        Orders order = new Orders(getActivity(), base);
        order.setTable(table);
        order.setName(table.getName());
        // Stored before it is handed to the cash desk.
        order.save();
        openOrder(order);
    }

    private void openOrder(Orders order) {
        // A locked order is not opened; the user only sees a message and stays on the map.
        if (order.isLocked()) {
            Toast.makeText(getActivity(), R.string.order_locked, Toast.LENGTH_LONG).show();
            return;
        }
        // The cast needs MainBackofficeActivity as the host activity.
        MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
        activity.setOrder(order);
        activity.displayView(activity.getMENU_ITEM_CASHDESK(), false);
    }
}
