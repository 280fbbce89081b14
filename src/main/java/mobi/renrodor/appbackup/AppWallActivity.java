/*
 * Builds its layout in code, a vertical LinearLayout inside a ScrollView, then adds the item view
 * of one PromotionTopView for each promotion in AdsPreference. With no promotions the screen stays
 * an empty scroll view.
 */
package mobi.renrodor.appbackup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import mobi.renrodor.advertise.common.ads.AdsPreference;
import mobi.renrodor.advertise.common.ads.Promotion;
import mobi.renrodor.advertise.view.PromotionTopView;

/**
 * Lists the promotions of the ads config, one PromotionTopView each.
 */
public class AppWallActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(this);
		// The list is the ScrollView's only child, so the whole list scrolls as one.
		scrollView.addView(list);
		setContentView(scrollView);

		List<Promotion> promotions = AdsPreference.getInstance(this).getPromotion();
		if (promotions == null) return;
		for (Promotion promotion : promotions) {
			list.addView(new PromotionTopView(this, promotion).itemView);
		}
	}
}
