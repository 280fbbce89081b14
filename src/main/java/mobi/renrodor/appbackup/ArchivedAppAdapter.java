/*
 * Turns a list of AppInfo into checkable rows, reusing each row's child views through a holder
 * kept in its tag. Each row shows the icon, label, date, size, version, an archived status text
 * and a selection bar. Sort mode 6 is done here, putting items that are not archived before
 * archived ones, with each group ordered by label ignoring case.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.AppListAdapter;
import mobi.renrodor.common.app.AppUtils;
import mobi.elrora.appbackuppro.R;

/**
 * List adapter for the installed apps (the Backup tab), marking those that are archived (backed
 * up). It uses the same row layout as the backups' list, and locked items also get a lock icon
 * after the title.
 */
public class ArchivedAppAdapter extends AppListAdapter {
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Scaled once in the constructor to the lock_icon_size dimension and shared by every protected
     * row.
     */
    private Drawable lockIcon;
    public ArchivedAppAdapter(Context context, List<AppInfo> items) {
        super(context, items);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.lock_icon_size);
        lockIcon = this.context.getResources().getDrawable(R.drawable.lock);
        lockIcon = new BitmapDrawable(AppUtils.scaleDrawable(lockIcon, iconSize, iconSize, true));
    }

    /**
     * True when item1 must come after item2: an archived item before a non-archived one, or two
     * items of the same group whose labels compare greater ignoring case. Example: archived "Maps"
     * then non-archived "Clock" gives true, while non-archived "Clock" then archived "Maps" gives
     * false.
     */
    private boolean isOutOfOrder(AppInfo item1, AppInfo item2){
        if(item1.isArchived()){
            if(!item2.isArchived() || item1.getLabel().compareToIgnoreCase(item2.getLabel()) > 0)
                return true;
        }
        else {
            if(!item2.isArchived() && item1.getLabel().compareToIgnoreCase(item2.getLabel()) > 0)
                return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArchivedAppViewHolder holder;
        // A recycled row already carries its holder in the tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.new_app_list_item, null);
            holder = new ArchivedAppViewHolder();
            holder.checkedLine = (LinearLayout) convertView.findViewById(R.id.app_checked_line);
            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.title = (TextView) convertView.findViewById(R.id.app_title);
            holder.lastModified = (TextView) convertView.findViewById(R.id.app_last_modified);
            holder.size = (TextView) convertView.findViewById(R.id.app_size);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.app_checked);
            holder.versionName = (TextView) convertView.findViewById(R.id.app_version_name_textview);
            holder.status = (TextView) convertView.findViewById(R.id.app_status_textview);
            convertView.setTag(holder);
        }
        else {
            holder = (ArchivedAppViewHolder)convertView.getTag();
        }

        AppInfo item = (AppInfo)super.getItem(position);

        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getLabel());
        // Null for an unprotected item clears a lock left on a recycled row.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, item.isProtected() ? lockIcon : null, null);
        holder.lastModified.setText(item.getFormattedDate());
        holder.size.setText(item.getFormattedSize());
        holder.versionName.setText(item.getVersionName());
        // The empty string likewise clears status text left on a recycled row.
        holder.status.setText(item.isArchived() ? context.getApplicationContext().getResources().getString(R.string.app_archived) : "");
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        holder.checkedLine.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setChecked(item.isSelected());

        return convertView;
    }

    @Override
    public void setSortMode(int sortMode){
        // An unchanged mode returns early. The base class stores every mode and sorts all but
        // mode 6, which is sorted in place here.
        if(getSortMode() == sortMode)
            return;

        super.setSortMode(sortMode);
        if(sortMode == 6) {
            // bubble sort: items that are not archived first, then by title
            for (int i = 0; i < items.size() - 1; i++) {
                // Each pass walks from the end down to i, carrying the first item in order into
                // position i. A list of 0 or 1 items skips the loops.
                for (int j = items.size() - 2; j >= i; j--) {
                    if (isOutOfOrder(items.get(j), items.get(j + 1)))
                        swap(items, j, j + 1);
                }
            }
            // Redraws the list after the in-place sort.
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the row's child views, found once when the row is inflated.
     */
    static class ArchivedAppViewHolder {
        LinearLayout checkedLine;
        ImageView icon;
        TextView title;
        TextView lastModified;
        TextView size;
        CheckBox checkBox;
        TextView versionName;
        TextView status;
    }

}
