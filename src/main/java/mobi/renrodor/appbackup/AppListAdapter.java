/*
 * Extends the common list adapter with one row view per app. getView fills an inflated or recycled
 * row with the icon, label, tick and highlight bar of the AppInfo at that position. The layout and
 * sort mode are fixed at construction, and sortItems only hands the stored mode to the
 * superclass's setSortMode.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;

/**
 * Rows of the given layout showing each app with its tick; mode is the sort mode sortItems
 * applies.
 */
public class AppListAdapter extends mobi.renrodor.common.app.AppListAdapter {
    private LayoutInflater inflater;
    private int layout;
    private int mode;

    public AppListAdapter(Context context, List<AppInfo> items, int layout, int mode) {
        super(context, items);
        inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.mode = mode;
    }

    public void sortItems() {
        setSortMode(mode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given, so every row must come from the same layout;
        // each field is set again below so no values from an earlier item remain.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        AppInfo item = (AppInfo) getItem(position);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(item.getIcon());
        ((TextView) view.findViewById(R.id.app_title)).setText(item.getLabel());
        ((CheckBox) view.findViewById(R.id.blacklist_app_checkbox)).setChecked(item.isSelected());
        // INVISIBLE rather than GONE keeps the bar's space in the row whether or not the item is
        // selected.
        view.findViewById(R.id.blacklist_selectedBar).setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
