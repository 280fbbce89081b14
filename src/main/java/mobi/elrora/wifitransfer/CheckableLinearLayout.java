/*
 * Lets a LinearLayout act as one checkable list item: setChecked and toggle store its own flag and
 * push it to each Checkable view beneath it. Those views are gathered once, in onFinishInflate, by
 * a depth-first walk of the inflated children.
 */
package mobi.elrora.wifitransfer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

  private boolean checked;
  private List<Checkable> checkables;

  public CheckableLinearLayout(Context context) {
    super(context);
    initState(null);
  }

  public CheckableLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initState(attrs);
  }

  public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initState(attrs);
  }

  /**
   * Runs from every constructor; attrs is not read, and the list must exist before onFinishInflate
   * or setChecked runs.
   */
  protected void initState(AttributeSet attrs) {
    checked = false;
    checkables = new ArrayList<Checkable>();
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Only views present when inflation ends are collected; views added later never follow the
    // checked state.
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      collectCheckables(getChildAt(i));
    }
  }

  @Override
  public void setChecked(boolean isChecked) {
    checked = isChecked;
    for (Checkable checkable : checkables) {
      checkable.setChecked(checked);
    }
  }

  @Override
  public void toggle() {
    // Each child takes this layout's new state, so a child whose state was set separately comes
    // back in step with it.
    checked = !checked;
    for (Checkable checkable : checkables) {
      checkable.setChecked(checked);
    }
  }

  /**
   * A Checkable that is also a ViewGroup is added and then searched too.
   */
  private void collectCheckables(View v) {
    if (v instanceof Checkable) {
      checkables.add((Checkable) v);
    }

    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0, childCount = vg.getChildCount(); i < childCount; i++) {
        collectCheckables(vg.getChildAt(i));
      }
    }
  }
}
