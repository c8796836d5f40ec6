/*
 * Stores one table of a floor plan as an ActiveAndroid row: name, ordering, colour, category,
 * takeaway flag, and optional map placement with size, rotation, shape and capacity. A table
 * counts as placed on the map only when both coordinates are set, and its section is looked up by
 * cloud id on demand. getStatusColor queries the database on each call, finds the table's active
 * order and that order's items, and turns them into one of four colours.
 */
package cz.welrario.pos.models;

import android.graphics.Color;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Satisfies NamedModel through getName.
 */
@Table(name = "Tables")
public class Tables extends Model implements NamedModel {

    @Column(name = "activated")
    private boolean activated;

    @Column(name = "color")
    private String color;

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "category")
    private TableCategories category;

    @Column(name = "takeaway")
    private boolean takeaway;

    // Map fields
    @Column(name = "position_x")
    private Float position_x;

    /**
     * Boxed like position_x so an unplaced table keeps null here, which isMapMode relies on.
     */
    @Column(name = "position_y")
    private Float position_y;

    @Column(name = "rotation")
    private int rotation;

    @Column(name = "shape")
    private String shape;

    @Column(name = "width")
    private int width;

    @Column(name = "height")
    private int height;

    @Column(name = "capacity")
    private int capacity;

    /**
     * Holds a FloorSections cloud id rather than a local row id, since getSection matches it
     * against cloud_id.
     */
    @Column(name = "section_id")
    private Long section_id;

    @Column(name = "floor_plan_id")
    private Long floor_plan_id;

    @Column(name = "status")
    private String status;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public TableCategories getCategory() {
        return category;
    }

    public void setCategory(TableCategories category) {
        this.category = category;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isTakeaway() {
        return takeaway;
    }

    public void setTakeaway(boolean takeaway) {
        this.takeaway = takeaway;
    }

    // Map getters/setters
    public Float getPosition_x() {
        return position_x;
    }

    public void setPosition_x(Float position_x) {
        this.position_x = position_x;
    }

    public Float getPosition_y() {
        return position_y;
    }

    public void setPosition_y(Float position_y) {
        this.position_y = position_y;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public Long getSection_id() {
        return section_id;
    }

    public void setSection_id(Long section_id) {
        this.section_id = section_id;
    }

    public Long getFloor_plan_id() {
        return floor_plan_id;
    }

    public void setFloor_plan_id(Long floor_plan_id) {
        this.floor_plan_id = floor_plan_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Zero coordinates still count as placed; only null means the table is off the map.
     */
    public boolean isMapMode() {
        return position_x != null && position_y != null;
    }

    /**
     * Returns null without a query when no section is set, and null from executeSingle when no
     * section row has that cloud id.
     */
    public FloorSections getSection() {
        if (section_id == null) return null;
        return new Select()
                .from(FloorSections.class)
                .where("cloud_id = ?", section_id)
                .executeSingle();
    }

    /**
     * Looks up one order linked to this table's local id whose status is in the listed set; with
     * several matches executeSingle returns just one. Grey means no such order, green means at
     * least one of its items was sent to a printer or is in process, red means none was and the
     * order has not changed for 30 minutes, blue covers the rest.
     */
    public int getStatusColor() {
        Orders activeOrder = new Select()
                .from(Orders.class)
                .where("tables = ?", getId())
                .where("status IN (0,2,6,7,8)")
                .executeSingle();

        // Writes a debug line on every call, naming the table and the order found.
        Log.d("Tables", "getStatusColor for " + getName()
                + " (Id=" + getId() + "): "
                + (activeOrder != null ? "HAS order #" + activeOrder.getId() + " status=" + activeOrder.getStatus() : "NO active order"));

        if (activeOrder != null) {
            // Ma aktivnu objednavku → OBSADENY
            // Zelena ak: aspon 1 item prijaty kuchynou (shippingToPrinter>0 alebo isInProcess)
            // Cervena ak: ziadna prijata polozka a 30+ min necinnost, inak modra
            boolean hasAcceptedItem = false;
            // Items are matched by the order's local id through the orders column.
            List<ItemsInOrder> items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders = ?", activeOrder.getId())
                    .execute();
            // An order with no items skips the loop, so hasAcceptedItem stays false and the age
            // check decides between red and blue.
            if (items != null && !items.isEmpty()) {
                for (ItemsInOrder item : items) {
                    if (item.getShippingToPrinter() > 0 || item.isInProcess()) {
                        hasAcceptedItem = true;
                        break;
                    }
                }
            }
            if (hasAcceptedItem) {
                // Prijata kuchynou
                return Color.parseColor("#4CAF50"); // zelena
            }

            // 30 * 60 * 1000 = 1,800,000 ms, small enough for int arithmetic before widening to
            // long.
            long thirtyMinutesMs = 30 * 60 * 1000;
            // getDate_of_last_changed must be epoch milliseconds for this difference with
            // System.currentTimeMillis to mean elapsed time; a change exactly 30 minutes ago
            // already counts as red.
            long elapsed = System.currentTimeMillis() - activeOrder.getDate_of_last_changed();
            if (elapsed >= thirtyMinutesMs) {
                // 30+ min nic sa nedeje → kriticka
                return Color.parseColor("#E53935"); // cervena
            }
            // Obsadeny OK
            return Color.parseColor("#64B5F6"); // modra
        }

        // Ziadna aktivna objednavka → EMPTY
        return Color.parseColor("#E0E0E0"); // seda
    }
}
