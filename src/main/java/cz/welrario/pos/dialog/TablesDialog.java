/*
 * Builds one of two pickers in its constructors, and each pick ends in a listener call that
 * carries the caller's flag. The category constructor shows either a list of categories or a list
 * of tables. The floor-plan constructor shows either a list of plans or draws one plan as a
 * scrollable map of buttons. List rows are resolved by index into the query result captured in the
 * callback, while map buttons close the dialog themselves before calling back. The listener has to
 * be set before any row or button is tapped.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;

/**
 * Picks a table, either through the table categories or on a floor plan. The flag the caller
 * passes is handed back unchanged with every pick, so the caller knows what the pick is for.
 */
public class TablesDialog extends CustomDialog {

    public interface TablesDialogInterface {
        void onTableDialogClicked(Tables table, boolean flag);

        void onTableCategoryDialogClicked(TableCategories category, boolean flag);

        void onFloorPlanDialogClicked(FloorPlans floorPlan, boolean flag);

        void setNameOfOrder(Tables table);
    }

    protected TablesDialogInterface onEventListner;

    /**
     * Without a category the active categories are listed; with one, or when there are none, its
     * active tables (all active tables when there is no category at all).
     */
    public TablesDialog(Context context, Base base, TableCategories category, boolean flag) {
        super(context);
        // A given category skips the category query, and the empty list then sends the code to the
        // table branch below.
        List<TableCategories> categories = category != null ? new ArrayList<>()
                : new Select().from(TableCategories.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
        List<String> labels = new ArrayList<>();
        // With no category passed, an empty list of active categories falls through to all active
        // tables.
        if (!categories.isEmpty()) {
            for (TableCategories c : categories) {
                labels.add(c.getName());
            }
            materialDialog.title(R.string.TableCategory)
                    .items(labels)
                    .itemsCallback((dialog, view, which, text) -> onEventListner.onTableCategoryDialogClicked(categories.get(which), flag));
        } else {
            From<Tables> query = new Select().from(Tables.class).where("activated=?", true);
            if (category != null) {
                // Adds a second condition to the same query, so only active tables of this
                // category remain.
                query.where("category=?", category.getId());
            }
            List<Tables> tables = query.orderBy("ordinal_number ASC").execute();
            for (Tables t : tables) {
                labels.add(t.getName());
            }
            // Titled with the category name, or with the generic table title when all tables are
            // listed.
            materialDialog.title(category != null ? category.getName() : context.getString(R.string.Table))
                    .items(labels)
                    .itemsCallback((dialog, view, which, text) -> onEventListner.onTableDialogClicked(tables.get(which), flag));
        }
        // Applies to both branches.
        materialDialog.neutralText(R.string.Back);
    }

    /**
     * Without a floor plan the active plans are listed (a single one opens at once). A plan shows
     * its active tables at their map position in cells of 72 dp, coloured by their status; tables
     * without a position line up below.
     */
    public TablesDialog(Context context, Base base, FloorPlans floorPlan, boolean flag) {
        super(context);
        materialDialog.neutralText(R.string.Back);
        List<FloorPlans> plans = new ArrayList<>();
        if (floorPlan == null) {
            plans = new Select().from(FloorPlans.class).where("activated=?", true).execute();
            // Exactly one active plan skips the list and is drawn at once; zero or several plans
            // show the list, which is empty when there are none.
            if (plans.size() != 1) {
                List<String> labels = new ArrayList<>();
                for (FloorPlans p : plans) {
                    labels.add(p.getName());
                }
                // Copy for the lambda, because plans is reassigned above and so is not effectively
                // final.
                List<FloorPlans> finalPlans = plans;
                materialDialog.title(R.string.TableMap)
                        .items(labels)
                        .itemsCallback((dialog, view, which, text) -> onEventListner.onFloorPlanDialogClicked(finalPlans.get(which), flag));
                // The list variant ends here, and no map is built.
                return;
            }
        }
        FloorPlans plan = floorPlan != null ? floorPlan : plans.get(0);
        // Tables link to plans by cloud id, while the plan itself is picked by its local id.
        List<Tables> tables = new Select().from(Tables.class).as("t")
                .join(FloorPlans.class).as("f").on("t.floor_plan_id = f.cloud_id")
                .where("f.id = ?", plan.getId())
                .where("t.activated = ?", true)
                .orderBy("t.ordinal_number ASC")
                .execute();
        // One map cell is 72 dp converted to pixels; e.g. at density 2 a cell is 144 px.
        float cell = 72 * context.getResources().getDisplayMetrics().density;
        int freeRow = 0;
        for (Tables t : tables) {
            if (t.isMapMode()) {
                // freeRow ends as the first row below every positioned table: position_y plus
                // height (at least 1), rounded up. Example: a table at y 2.5 with height 1 gives
                // row 4.
                freeRow = Math.max(freeRow, (int) Math.ceil(t.getPosition_y() + Math.max(1, t.getHeight())));
            }
        }
        FrameLayout map = new FrameLayout(context);
        int freeColumn = 0;
        for (Tables t : tables) {
            Button button = new Button(context);
            button.setText(t.getName());
            button.setBackgroundColor(t.getStatusColor());
            button.setRotation(t.getRotation());
            // Width and height are counted in cells, and anything below 1 is drawn as one cell.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (cell * Math.max(1, t.getWidth())), (int) (cell * Math.max(1, t.getHeight())));
            // Unpositioned tables take freeColumn 0, 1, 2 and so on along row freeRow, in ordinal
            // order; freeColumn only advances for them.
            params.leftMargin = (int) (cell * (t.isMapMode() ? t.getPosition_x() : freeColumn++));
            params.topMargin = (int) (cell * (t.isMapMode() ? t.getPosition_y() : freeRow));
            button.setOnClickListener(v -> {
                // The map is a custom view, so the button closes the dialog itself before it
                // reports the table.
                dismiss();
                onEventListner.onTableDialogClicked(t, flag);
            });
            map.addView(button, params);
        }
        // Wide plans scroll sideways; the true passed to customView below also wraps the map in a
        // vertical scroll.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(map);
        materialDialog.title(plan.getName()).customView(scroll, true);
    }

    public void setOnEventListner(TablesDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
