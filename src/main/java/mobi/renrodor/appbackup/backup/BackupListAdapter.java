/*
 * Binds the list of backed-up apps to RecyclerView rows showing icon, label and formatted size. It
 * reads the caller's list object directly, so the caller appends to that list and then notifies
 * the adapter. Rows beyond the highest position seen so far slide in from the bottom once.
 */
package mobi.renrodor.appbackup.backup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;

public class BackupListAdapter extends RecyclerView.Adapter<BackupListAdapter.BackedUpViewHolder>
{

    private Context context;
    private List<AppInfo> items;
    /**
     * Highest position animated so far; starting at 0 means position 0 is not animated, and rows
     * bound again after scrolling back are not animated again.
     */
    private int lastAnimatedPosition = 0;

    public BackupListAdapter(Context context, @NonNull List<AppInfo> items)
    {

        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(BackedUpViewHolder holder, int position)
    {
        // Positions beyond the current list size are left unbound.
        if (items != null && items.size() > position)
        {
            animateItem(holder.itemView, position);
            AppInfo item = items.get(position);
            holder.sizeView.setText(item.getFormattedSize());
            holder.nameView.setText(item.getLabel());
            holder.icon.setImageDrawable(item.getIcon());
        }
    }

    @Override
    public int getItemCount()
    {
        return items == null||items.size()==0 ? 0 : items.size();
    }

    @Override
    public BackedUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.backuped_list_item, parent, false);
        return new BackedUpViewHolder(view);
    }

    private void animateItem(View itemView, int position)
    {
        if(position<=lastAnimatedPosition)return;
        lastAnimatedPosition = position;
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
        itemView.setAnimation(anim);
        anim.start();
    }

    /**
     * Clears any running slide-in so a recycled row does not carry a half-run animation into its
     * next position.
     */
    @Override
    public void onViewDetachedFromWindow(BackedUpViewHolder holder)
    {
        holder.clearIconAnimation();
    }

    public static class BackedUpViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView icon;

        private TextView nameView;

        private TextView sizeView;


        public BackedUpViewHolder(View itemView)
        {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            nameView = (TextView) itemView.findViewById(R.id.app_tv);
            sizeView = (TextView) itemView.findViewById(R.id.size_tv);
        }

        public void clearIconAnimation()
        {
            itemView.clearAnimation();
        }
    }
}
