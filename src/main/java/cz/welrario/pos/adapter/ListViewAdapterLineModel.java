/*
 * Turns LineModel entries into two-line rows showing a name and its collected value. A click on a
 * row's wrapper passes its model to a ModelListInterface. Each row is inflated fresh from the
 * layout resource given to the constructor.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.LineModel;

import java.util.ArrayList;

public class ListViewAdapterLineModel extends ArrayAdapter<LineModel> {
    private LayoutInflater mInflater;
    int resourceId;
    ArrayList<LineModel> data = new ArrayList<>();
    private Context mContext;
    /**
     * Receives row clicks. It must be set before any wrapper can be clicked, because onClick calls
     * it unchecked.
     */
    protected ModelListInterface onItemClickListner;
    public ListViewAdapterLineModel(Context context,
                                    int layoutResourceId,
                                    ArrayList<LineModel> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.resourceId = layoutResourceId;
        this.data = data;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Only replaces this field. getView reads rows through getItem, which uses the list given to
     * the ArrayAdapter constructor.
     */
    public void setData(ArrayList<LineModel> data) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem reads from the ArrayAdapter's own list, the one passed to super in the
        // constructor.
        final LineModel item = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is built on every call and convertView is ignored, so no state from a
        // previous row can carry over.
        View rowView = mInflater.inflate(resourceId, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.firstline);
        holder.wrapper = (LinearLayout) rowView.findViewById(R.id.wrapper);
        holder.value = (TextView) rowView.findViewById(R.id.secondline);
        rowView.setTag(holder);
        holder.title.setText(item.getName());
        holder.value.setText(item.getCollected());
        // Only layouts that contain a wrapper view get a click handler. Rows without one are not
        // clickable.
        if (holder.wrapper != null){
            holder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListner.onModelListClick(item);
                }
            });
        }
        return rowView;
    }

    public void setOnItemClickListner(ModelListInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    public interface ModelListInterface {
        void onModelListClick(LineModel item);
    }

    /**
     * Ids are row positions, valid only for the current list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView title;
        LinearLayout wrapper;
        TextView value;
    }
}
