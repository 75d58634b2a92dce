/*
 * Shows search results by nesting an article list fragment in its own frame. newInstance stores
 * the query, and on the first view creation the list is created with the Search display type and
 * the same query.
 */
package app.feeditem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.system.dz.specialspiel.R;

/** The search results screen: the articles matching the query, in a list nested in this fragment. */
public class SearchHostFragment extends Fragment {
    public static SearchHostFragment newInstance(String query) {
        SearchHostFragment fragment = new SearchHostFragment();
        Bundle args = new Bundle();
        args.putString("SearchTerm", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // A fixed id lets the child transaction and the restored child state find this frame.
        frame.setId(R.id.search_host_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs only on a fresh start, because after recreation the child manager restores the
        // list itself and adding another would stack a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Search");
            args.putString("SearchTerm", getArguments().getString("SearchTerm"));
            Fragment list = new FeedItemListFragment();
            list.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.search_host_frame, list).commit();
        }
    }
}
