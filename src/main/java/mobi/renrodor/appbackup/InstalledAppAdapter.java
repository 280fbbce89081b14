package mobi.renrodor.appbackup;

import android.content.Context;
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
import mobi.elrora.appbackuppro.R;

/**
 * List adapter for the backups (the Restore tab), marking those that are installed. Each row view keeps an InstalledAppViewHolder in its tag, so
 * recycled rows skip the findViewById lookups.
 */
public class InstalledAppAdapter extends AppListAdapter {
    private LayoutInflater inflater = null;
    private Context context;
    public InstalledAppAdapter(Context context, List<AppInfo> items) {
        super(context, items);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * True when item1 must come after item2. Installed items sink below not-installed ones, and
     * within one group titles ascend ignoring case. Equal titles return false, so ties never swap
     * and keep their order.
     */
    private boolean isOutOfOrder(AppInfo item1, AppInfo item2){
        if(item1.isMarked()){
            if(!item2.isMarked() || item1.getLabel().compareToIgnoreCase(item2.getLabel()) > 0)
                return true;
        }
        else {
            if(!item2.isMarked() && item1.getLabel().compareToIgnoreCase(item2.getLabel()) > 0)
                return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InstalledAppViewHolder holder;
        // Only a freshly inflated row needs its child views looked up; a recycled row already
        // carries its holder.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.new_app_list_item, null);
            holder = new InstalledAppViewHolder();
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
            holder = (InstalledAppViewHolder)convertView.getTag();
        }

        AppInfo item = (AppInfo)super.getItem(position);

        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getLabel());
        // A metadata backup carries the lock; 0 clears the lock that a recycled row may carry.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isProtected() ? R.drawable.lock : 0, 0);
        holder.lastModified.setText(item.getFormattedDate());
        holder.size.setText(item.getFormattedSize());
        holder.versionName.setText(item.getVersionName());
        // The status is set to "" for not-installed items, because a recycled row may still show
        // the text of an earlier item.
        holder.status.setText(item.isMarked() ? context.getApplicationContext().getResources().getString(R.string.apk_installed) : "");
        holder.checkedLine.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setChecked(item.isSelected());

        return convertView;
    }

    @Override
    public void setSortMode(int sortMode){
        // An unchanged mode returns early, which avoids re-running the quadratic sort. Every mode
        // is stored by the base class, which sorts all but mode 6; mode 6 is sorted here.
        if(getSortMode() == sortMode)
            return;

        super.setSortMode(sortMode);
        if(sortMode == 6) {
            // bubble sort: items that are not installed first, then by title
            for (int i = 0; i < items.size() - 1; i++) {
                // Each inner pass runs from the end down to i, carrying the smallest remaining
                // item to index i. With fewer than two items the outer loop never runs.
                for (int j = items.size() - 2; j >= i; j--) {
                    if (isOutOfOrder(items.get(j), items.get(j + 1)))
                        swap(items, j, j + 1);
                }
            }
            notifyDataSetChanged();
        }
    }

    static class InstalledAppViewHolder {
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
