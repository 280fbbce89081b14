/*
 * Binds each AppScanResult to an item_scan_result row for a list view: app label and icon, the
 * SDK's category and virus name, and its detail lines joined into a dash list. In read-only mode,
 * the default from both constructors, the category and uninstall controls are inert and greyed.
 * Otherwise tapping the category toggles the detail panel, and tapping uninstall reports the row
 * position and SDK result to the OnItemActionListener.
 */
package mobi.renrodor.appbackup.virusScan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;

public class ScanResultAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so changes to the caller's list show after notifyDataSetChanged; it must
     * be set before the list asks for rows, as getCount reads it directly.
     */
    private List<AppScanResult> results;
    private OnItemActionListener actionListener;
    private boolean readOnly;

    public ScanResultAdapter(Context context) {
        this.context = context;
        this.readOnly = true;
    }

    public ScanResultAdapter(Context context, List<AppScanResult> results) {
        this(context);
        this.readOnly = true;
        this.results = results;
    }

    public void setResults(List<AppScanResult> results) {
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled through convertView, so each bind below resets visibility, arrow,
        // listeners and colours rather than trusting the row's old state.
        AppScanResult result = results.get(position);
        View v;
        if(convertView == null)
            v = LayoutInflater.from(context).inflate(R.layout.item_scan_result, parent, false);
        else
            v = convertView;
        ImageView ivIcon = (ImageView) v.findViewById(R.id.iv_virus_icon);
        TextView tvAppName = (TextView) v.findViewById(R.id.tv_app_name);
        final TextView tvVirusCat = (TextView) v.findViewById(R.id.tv_virus_cat);
        final TextView tvUninstall = (TextView) v.findViewById(R.id.tv_uninstall);
        TextView tvVirusName = (TextView) v.findViewById(R.id.tv_virus_name);
        final LinearLayout llVirusDetail = (LinearLayout) v.findViewById(R.id.ll_virus_detail);
        TextView tvMbDetail = (TextView) v.findViewById(R.id.tv_mb_detail);
        View divider = v.findViewById(R.id.v_divider);

        final AppInfo app = result.getAppInfo();
        final com.trustlook.sdk.data.ScanResult res = result.getSdkResult();

        // Details start collapsed on each bind, even for a recycled row that was left expanded,
        // and the arrow points down to match.
        llVirusDetail.setVisibility(View.GONE);
        tvVirusCat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_mark_down, 0);
        tvAppName.setText(app.getLabel());

        tvVirusCat.setText(res.getCategory());

        tvVirusName.setText(String.format(context.getString(R.string.virus_name), res
                .getVirusName()));

        if(app.getIcon() != null) {
            ivIcon.setImageDrawable(app.getIcon());
        }

        // Each detail line gets a dash prefix and a trailing newline: {"a", "b"} becomes
        // "-a\n-b\n".
        String[] details = res.getDetails();
        String detailText = "";
        for(String s : details) {
            detailText += "-" + s +"\n";
        }
        tvMbDetail.setText(detailText);

        // Listeners are replaced on each editable bind, so the captured position and result always
        // match the row now shown.
        if(!readOnly) {
            tvVirusCat.setClickable(true);
            tvVirusCat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llVirusDetail.getVisibility() == View.VISIBLE) {
                        llVirusDetail.setVisibility(View.GONE);
                        tvVirusCat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R
                                .drawable.triangle_mark_down, 0);
                    }
                    else {
                        llVirusDetail.setVisibility(View.VISIBLE);
                        tvVirusCat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R
                                .drawable.triangle_mark_up, 0);
                    }
                }
            });

            tvUninstall.setClickable(true);
            tvUninstall.setTextColor(context.getResources().getColor(mobi.renrodor.advertise.R.color.white));
            tvUninstall.setBackgroundResource(R.drawable.selector_color_pink);
            tvUninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionListener != null) {
                        // The SDK result, not the AppScanResult, is passed as the data argument.
                        actionListener.onItemAction(v, position, res);
                    }
                }
            });
        }
        else {
            // Listeners from an earlier editable bind can still be attached to a recycled row;
            // turning clickable off is what stops the taps.
            tvVirusCat.setClickable(false);

            tvUninstall.setClickable(false);
            tvUninstall.setTextColor(context.getResources().getColor(R.color.pale_grey_two));
            tvUninstall.setBackgroundResource(R.drawable.shape_grey_round_color);
        }

        // The last row hides its divider but keeps its space, since INVISIBLE still takes up
        // layout.
        divider.setVisibility(position != results.size() -1 ? View.VISIBLE : View.INVISIBLE);


        return v;
    }

    public void setActionListener(OnItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public static interface OnItemActionListener
    {
        void onItemAction(View view, int pos, Object data);
    }

    /**
     * Takes effect on the next bind; rows already on screen keep their old mode until they are
     * rebound.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
