/*
 * Binds a list of printers to rows that show the name, the device, the assigned print role and a
 * colored status dot. The rows come from the constructor's list. The dot color comes from a
 * separate map of printer id to status code, which setPrinterStatusMap swaps in before triggering
 * a redraw. Rows are recycled through a ViewHolder kept in the view tag.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Printers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PrinterListAdapter extends ArrayAdapter<Printers> {
    ArrayList<Printers> data = new ArrayList<>();
    /**
     * Keyed by printer id, and ids missing from the map are drawn as status 0. The map starts
     * empty, so every dot shows the fallback color until a map is supplied.
     */
    private Map<Long, Integer> printerStatusMap = new HashMap<>();
    private LayoutInflater mInflater;

    public PrinterListAdapter(Context context, int textViewResourceId,
                              ArrayList<Printers> data) {
        super(context, textViewResourceId, data);
        this.data = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Stores the caller's map reference and calls notifyDataSetChanged so visible rows repaint
     * their dots. The map must not be null, because getView reads it directly.
     */
    public void setPrinterStatusMap(Map<Long, Integer> printerStatusMap) {
        this.printerStatusMap = printerStatusMap;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the list position, not the printer id.
        return position;
    }

    /**
     * Holder for the list items.
     */
    static class ViewHolder{
        TextView printer_name;
        TextView device_name;
        TextView clip_to;
        ImageView statusDot;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are looked up only for a new row, and a recycled convertView reuses the
        // holder from its tag. Every field below is therefore rewritten on each call, which
        // overwrites the previous printer's values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_at, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.printer_name = (TextView)convertView.findViewById(R.id.printer_name);
            viewHolder.device_name = (TextView)convertView.findViewById(R.id.device_name);
            viewHolder.clip_to = (TextView)convertView.findViewById(R.id.clip_to);
            viewHolder.statusDot = (ImageView)convertView.findViewById(R.id.status_dot);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        final Printers pInfo = data.get(position);
        viewHolder.printer_name.setText(pInfo.getPrinter_name());
        viewHolder.device_name.setText(pInfo.getDeviceName());
        // A missing entry yields 0; for example, an empty map gives every row the
        // table_unavailable color.
        int status = printerStatusMap.get(pInfo.getId()) != null ?
                printerStatusMap.get(pInfo.getId()) : 0;

        int color;
        if (status ==2) {
            color = ContextCompat.getColor(getContext(), R.color.app_green);
        } else if (status ==1) {
            color = ContextCompat.getColor(getContext(), R.color.table_occupied);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.table_unavailable);
        }
        // mutate() gives this dot its own drawable state, so setting its color does not recolor
        // other rows that share the drawable. The cast requires status_dot to hold a
        // GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) viewHolder.statusDot.getDrawable().mutate();
        drawable.setColor(color);
        // Any clip_to value other than the four constants gets the default label.
        switch (pInfo.getClip_to()) {
            case Constant.PRINTER_RECEIPT:
                viewHolder.clip_to.setText("Tisk účtenek");
                break;
            case Constant.PRINTER_KITCHEN:
                viewHolder.clip_to.setText("Tisk bonů do kuchyně");
                break;
            case Constant.PRINTER_BAR:
                viewHolder.clip_to.setText("Tisk bonů na bar");
                break;
            case Constant.PRINTER_LABEL:
                viewHolder.clip_to.setText("Tisk štítků");
                break;
            default:
                viewHolder.clip_to.setText("Nepřiřazeno");
                break;
        }
        return convertView;
    }

}
