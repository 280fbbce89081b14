/*
 * Row of tabs in which each direct LinearLayout child is one tab, collected in child order once
 * inflation finishes. A click repaints every tab, giving the clicked one the active background and
 * white text and the rest the plain look, then stores its index and reports it to the listener.
 * setTabSelectedAt changes the selection from code and does not notify the listener.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.elrora.appbackuppro.R;

public class TabLayout extends LinearLayout implements View.OnClickListener {
	
	List<LinearLayout> tabs = new ArrayList<LinearLayout>();
	/**
	 * Index into tabs, not into all children; it starts at 0, but no tab is painted active until a
	 * click or setTabSelectedAt.
	 */
	int selectedIndex = 0;
	OnTabClickListener listener = null;
	
	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		collectTabs();
	}
	
	public int getSelectedTabIndex(){
		return selectedIndex;
	}
	
	private void collectTabs() {
		int count = getChildCount();
		for (int i=0; i<count; i++) {
			View v = getChildAt(i);
			// Children of other types are skipped, so indexes count only LinearLayout children:
			// with children [LinearLayout, View, LinearLayout], the third child is tab index 1.
			if (v instanceof LinearLayout) {
				LinearLayout l = (LinearLayout) v;
				tabs.add(l);
				l.setOnClickListener(this);
			}
		}
	}
	
	private void deselectTab(LinearLayout l) {
		// Each tab's first child must be a TextView, or this cast fails.
		TextView t = (TextView) l.getChildAt(0);
		l.setBackgroundResource(R.drawable.tab_bg);
		t.setTextColor(0xFF959595);
	}
	
	private void selectTab(LinearLayout l) {
		TextView t = (TextView) l.getChildAt(0);
		l.setBackgroundResource(R.drawable.tab_bg_active);
		t.setTextColor(Color.WHITE);
	}
	
	private void deselectTabAt(int i) {
		deselectTab(tabs.get(i));
	}
	
	private void selectTabAt(int i) {
		selectTab(tabs.get(i));
	}

	@Override
	public void onClick(View v) {
		if (v instanceof LinearLayout) {
			LinearLayout layout = (LinearLayout) v;
			int count = tabs.size();
			for (int i=0; i<count; i++) {
				LinearLayout tab = tabs.get(i);
				if (tab != layout) {
					deselectTab(tab);
				} else {
					selectedIndex = i;
					selectTab(tab);
				}
			}
			
			if (listener != null) {
				listener.onTabClick(selectedIndex);
			}
		}
	}
	
	public void setTabSelectedAt(int index) {
		int count = tabs.size();
		// Indexes outside 0..count-1 are ignored, and so is every index when there are no tabs.
		if (index > count-1 || index < 0) {
			return;
		}
		
		// Only the old and new tabs are repainted here, unlike onClick, which repaints every tab.
		deselectTabAt(selectedIndex);
		selectedIndex = index;
		selectTabAt(selectedIndex);
	}
	
	public static interface OnTabClickListener {
		void onTabClick(int index);
	}

	public void setOnTabClickEventListener(OnTabClickListener listener) {
		this.listener = listener;
	}
}
