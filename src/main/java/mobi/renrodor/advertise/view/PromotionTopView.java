/*
 * Inflates layout_top_ad and fills it from one promotion: the icon via Glide, the title, the
 * description and an install button that opens the promotion URL. The result is exposed in
 * itemView for the caller to place.
 */
package mobi.renrodor.advertise.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import mobi.renrodor.advertise.R;
import mobi.renrodor.advertise.common.ads.Promotion;

public class PromotionTopView {
    public View itemView;
    public PromotionTopView(final Context context, final Promotion promotion) {
        // Inflated with no parent, so the view's layout parameters come from whatever container
        // receives itemView.
        itemView = LayoutInflater.from(context).inflate(R.layout.layout_top_ad, null);

        // Any exception while filling the view is swallowed, leaving itemView as far as it got.
        try {
            ImageView ivIcon = itemView.findViewById(R.id.iv_icon);
            Glide.with(context).load(promotion.getIcon()).into(ivIcon);
            TextView tvTitle = itemView.findViewById(R.id.tv_title);
            tvTitle.setText(promotion.getTitle());
            TextView tvDesc = itemView.findViewById(R.id.tv_desc);
            tvDesc.setText(promotion.getDesc());
            final TextView btnInstall = itemView.findViewById(R.id.btn_click);
            btnInstall.setText(context.getString(R.string.install));
            btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promotion.getUrl())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
    }
}
