/*
 * Persists a named element category and derives its contents on demand. getElements, getAmount and
 * an empty color each query the Element table by this row's id instead of reading stored fields.
 * Values passed to setElements and setAmount therefore do not change what the getters return.
 */
package cz.welrario.pos.elements.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ElementCategory")
public class ElementCategory extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    @Column(name = "name")
    protected String name;

    @Column(name = "synced")
    private Boolean synced;

    protected String color = "";

    protected List<Element> elements = new ArrayList<Element>();

    protected int amount = 0;

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        if(color.isEmpty())
            setColor("");
        return color;
    }

    // An empty color is taken from the element with the lowest quantity in this category
    public void setColor(String color) {
        if (!color.isEmpty())
            this.color = color;
        else {
            // Ascending quantity with executeSingle picks the element with the lowest quantity,
            // and that element's own status color becomes the category color.
            Element element = new Select()
                    .from(Element.class)
                    .where("element_category = ?", this.getId())
                    .orderBy("quantity ASC")
                    .executeSingle();
            // With no elements the color stays empty, so each getColor call runs the query again.
            if(element != null)
                this.color = element.getColor();
        }
    }

    public List<Element> getElements() {
        return new Select()
                .from(Element.class)
                .where("element_category = ?", this.getId())
                .orderBy("name ASC")
                .execute();
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    public int getAmount() {
        // Loads every element of the category just to count them, one query per call.
        return this.getElements().size();
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
