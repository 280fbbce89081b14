/*
 * Shows one of two list layouts in a tab page, chosen by the integer that newInstance stores: 0
 * for installed, 1 for archived. Each layout is inflated once per fragment instance, given the
 * host activity, registered with it and reused when the view is recreated. The host must be a
 * NewAppBackupActivity.
 */
package mobi.renrodor.appbackup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.elrora.appbackuppro.R;

public class AppTabFragment extends Fragment {
    private static String tabFlagKey = "tab_flag";
    private InstalledLayout installedLayout;
    private ArchivedLayout archivedLayout;
    /**
     * Stays 0 (installed) when the fragment has no arguments.
     */
    private int tabType = 0;

    public AppTabFragment(){
    }

    View archivedView(LayoutInflater inflater){
        // The layout is cached across view recreations. It must leave its old parent, if it still
        // has one (a destroyed view was already removed), because a view can have only one parent.
        if(archivedLayout != null) {
            if(archivedLayout.getParent() != null)
                ((ViewGroup)(archivedLayout.getParent())).removeView(archivedLayout);
            return archivedLayout;
        }
        // Inflated without a parent, so it is not attached here; the fragment manager adds the
        // returned view to the container.
        archivedLayout = (ArchivedLayout)inflater.inflate(R.layout.archived_apps_layout, null);
        archivedLayout.setSherlockActivity((AppCompatActivity) getActivity());
        ((NewAppBackupActivity)getActivity()).setArchivedLayout(archivedLayout);
        return archivedLayout;
    }

    /**
     * Same caching and detaching as archivedView, for the installed layout.
     */
    View installedView(LayoutInflater inflater){
        if(installedLayout != null){
            if(installedLayout.getParent() != null)
                ((ViewGroup)(installedLayout.getParent())).removeView(installedLayout);
            return installedLayout;
        }
        installedLayout = (InstalledLayout)inflater.inflate(R.layout.installed_apps_layout, null);
        installedLayout.setSherlockActivity((AppCompatActivity) getActivity());
        ((NewAppBackupActivity)getActivity()).setInstalledLayout(installedLayout);

        return installedLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tabType = (getArguments() != null) ? getArguments().getInt(tabFlagKey) : tabType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        switch (tabType){
            case 0: return installedView(inflater);
            case 1:return archivedView(inflater);
        }
        // Any other tab type gives no view.
        return null;
    }

    /**
     * The tab type must come through here to be kept in the arguments, which fragments restore on
     * re-creation; the plain constructor leaves it 0.
     */
    public static Fragment newInstance(int tabType){
        Fragment fragment = new AppTabFragment();
        Bundle args = new Bundle();
        args.putInt(tabFlagKey, tabType);
        fragment.setArguments(args);
        return fragment;
    }
}
