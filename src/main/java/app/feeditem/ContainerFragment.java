/*
 * Hosts a row of tabs, each standing for a screen class with its own arguments. addTab records
 * titles, class names and argument bundles in this fragment's arguments, so they survive
 * recreation. onViewCreated fills the activity's shared tab strip from them, and selecting a tab
 * builds the matching screen inside this fragment's frame. The last selected position is also kept
 * in the arguments and selected again when the view is rebuilt.
 */
package app.feeditem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.system.dz.specialspiel.R;

import java.util.ArrayList;

/** Tabs over several module screens: the tabs sit in the activity's tab strip, the screen on show in this fragment. */
public class ContainerFragment extends Fragment {
    /**
     * These are keys in the arguments bundle. The three lists stay parallel, so index i of each
     * describes tab i.
     */
    private static final String TITLES = "Titles", CLASSES = "Classes", TAB_ARGS = "TabArgs", SELECTED = "Selected";

    public ContainerFragment() {
        // The lists are created up front so addTab can append to them before the fragment is
        // attached.
        setArguments(new Bundle());
        getArguments().putStringArrayList(TITLES, new ArrayList<>());
        getArguments().putStringArrayList(CLASSES, new ArrayList<>());
        getArguments().putParcelableArrayList(TAB_ARGS, new ArrayList<>());
    }

    public ContainerFragment addTab(String title, Class<? extends Fragment> screen, Bundle args) {
        getArguments().getStringArrayList(TITLES).add(title);
        getArguments().getStringArrayList(CLASSES).add(screen.getName());
        // All three lists grow together. A null args here means that tab's screen gets no
        // arguments.
        getArguments().<Bundle>getParcelableArrayList(TAB_ARGS).add(args);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getContext());
        // A fixed id lets the child transactions in showTab find this frame.
        frame.setId(R.id.container_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        TabLayout tabs = activity.setupTabs();
        // The tag records this container as the strip's owner, and onDestroyView checks it again.
        tabs.setTag(this);
        activity.setTabStripVisibility(View.VISIBLE);
        for (String title : getArguments().getStringArrayList(TITLES)) {
            // Tabs are added unselected, and the one selection happens below, after the listener
            // is in place, so it reaches showTab.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The stored index defaults to 0 on first show. An index at or beyond the tab count, or a
        // container with no tabs, leaves nothing selected and the frame empty.
        int selected = getArguments().getInt(SELECTED);
        if (selected < tabs.getTabCount()) {
            tabs.selectTab(tabs.getTabAt(selected));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A container shown after this one may own the strip already: only its owner clears it.
        if (getActivity().findViewById(R.id.home_tab_pager_tab).getTag() == this) {
            ((MainActivity) getActivity()).setupTabs();
            ((MainActivity) getActivity()).setTabStripVisibility(View.GONE);
        }
    }

    private void showTab(int position) {
        // A commit after state is saved would throw, so the switch is skipped.
        if (getChildFragmentManager().isStateSaved()) {
            return;
        }
        // Stored before the screen is built so that a rebuilt view selects this tab again.
        getArguments().putInt(SELECTED, position);
        // The screen is built from its class name through the fragment factory, so each tab class
        // needs a constructor that factory can call.
        Fragment screen = getChildFragmentManager().getFragmentFactory().instantiate(
                getContext().getClassLoader(), getArguments().getStringArrayList(CLASSES).get(position));
        screen.setArguments(getArguments().<Bundle>getParcelableArrayList(TAB_ARGS).get(position));
        // replace removes the previous tab's screen, so the frame holds one screen at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.container_frame, screen).commit();
    }
}
