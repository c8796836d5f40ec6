/*
 * Adapts a list of customers to a ListView. getView reuses or inflates each row, fills its two
 * text lines and wires both click listeners to the ListInterface set with setOnItemClickListner,
 * passing the customer's local id.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Customers;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer rows (name, then barcode and contact). A tap on the row or on its avatar reports the
 * customer's local row id.
 */
public class CustomersListAdapter extends BaseAdapter {

    public interface ListInterface {
        void OnItemClicked(long id);

        void OnAvatarClicked(long id);
    }

    protected ArrayList<Customers> data;
    protected int resource;
    protected LayoutInflater mInflater;
    protected ListInterface onItemClickListner;

    public CustomersListAdapter(Context context, int resource, ArrayList<Customers> data) {
        this.resource = resource;
        this.data = data;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<Customers> data) {
        // The list is swapped without notifyDataSetChanged, so the caller has to notify before the
        // view shows the new data.
        this.data = data;
    }

    public void setOnItemClickListner(ListInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Customers getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The local row id, the same value that the click callbacks pass.
        return data.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(resource, parent, false);
        }
        Customers customer = data.get(position);
        List<String> details = new ArrayList<>();
        // Barcode and contact are joined with a separator, and null or empty values are skipped.
        // Barcode 123 with an empty contact gives just 123; with neither, the second line is
        // empty.
        for (String s : new String[]{customer.getBarcode(), customer.getContact()}) {
            if (s != null && !s.isEmpty()) {
                details.add(s);
            }
        }
        ((TextView) convertView.findViewById(R.id.firstline)).setText(customer.getFrontName());
        ((TextView) convertView.findViewById(R.id.secondline)).setText(TextUtils.join(" | ", details));
        // Set on each bind, so a reused row reports the customer it now shows.
        convertView.setOnClickListener(v -> onItemClickListner.OnItemClicked(customer.getId()));
        convertView.findViewById(R.id.avatar).setOnClickListener(v -> onItemClickListner.OnAvatarClicked(customer.getId()));
        return convertView;
    }
}
