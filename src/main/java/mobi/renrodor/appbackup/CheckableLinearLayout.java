/*
 * A LinearLayout that acts as one Checkable by forwarding its state to the Checkable views inside
 * it. After inflation, onFinishInflate walks the child tree once and collects every Checkable
 * descendant. setChecked and toggle then update the layout's own flag and each collected view.
 */
package mobi.renrodor.appbackup;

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

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CheckableLinearLayout(Context context) {
        super(context);
        init(null);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Each constructor calls this to start unchecked with an empty list; the attributes are not
     * read.
     */
    protected void init(AttributeSet attrs) {
        this.checked = false;
        this.checkables = new ArrayList<Checkable>();
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            collectCheckables(getChildAt(i));
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        for (Checkable c : checkables) {
            c.setChecked(this.checked);
        }

    }

    /**
     * Each child flips its own state rather than copying this.checked, so a child that already
     * differs from the layout stays different.
     */
    @Override
    public void toggle() {
        this.checked = !this.checked;
        for (Checkable c : checkables) {
            c.toggle();
        }

    }

    /**
     * Recursive and depth-first: a Checkable that is also a ViewGroup is added itself, and then
     * its children are searched as well.
     */
    private void collectCheckables(View v) {
        if (v instanceof Checkable) {
            checkables.add((Checkable) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            int n = parent.getChildCount();
            for (int i = 0; i < n; i++) {
                collectCheckables(parent.getChildAt(i));
            }
        }
    }
}
