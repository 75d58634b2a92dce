/*
 * Hosts a forum topic list as a child fragment placed in the forum_topic_root frame. onCreateView
 * copies the module id and display mode from this fragment's arguments into public fields.
 * onActivityCreated then posts a task that builds the list fragment from those fields plus the
 * user name and id arguments, and commits it, but only while this fragment is still added and has
 * no child under the tag. Each time the fragment becomes menu-visible it installs a menu binder on
 * MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.system.dz.specialspiel.R;

import app.core.menu.ActivityMenuBinder;
import app.core.common.type.DisplayMode;
import app.core.fragment.forum.ForumTopicListFragment;

public class ForumTopicHostFragment extends Fragment {

	/**
	 * Filled in by onCreateView, which runs before onActivityCreated, so the posted task reads
	 * values that are already set.
	 */
	public long moduleId;
	public DisplayMode displayMode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
			public void run() {
				// The posted task can run after the fragment has been removed; in that case no
				// child is created.
				if (!isAdded()) {
					return;
				}
				// The tag here must match the one given to replace() below. When this lookup returns
				// a fragment, nothing new is created or committed.
				Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
				if (fragment == null) {
	                fragment = new ForumTopicListFragment();

	                // set argument
				    Bundle arguments = new Bundle();
	                arguments.putLong("ARG_MODULE_ID", moduleId);
	                arguments.putSerializable("ARG_DISPLAY_MODE", displayMode);
	                // Strings missing from this fragment's arguments are passed on to the child as
	                // null.
	                arguments.putString("ARG_USER_NAME", getArguments().getString("ARG_USER_NAME"));
	                arguments.putString("ARG_USER_ID", getArguments().getString("ARG_USER_ID"));
	                fragment.setArguments(arguments);
	                // Keeps the child instance across configuration changes.
	                fragment.setRetainInstance(true);
	                
					FragmentTransaction trans = getChildFragmentManager().beginTransaction();
					trans.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
					// fragment open transition
					trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					trans.commit();
				}
			}
		};
		// Even with zero delay the task is queued on this thread's looper, so it runs only after
		// the current lifecycle callback has returned.
		handler.postDelayed(r, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Get Argument
		Bundle arguments = getArguments();
		moduleId = arguments.getLong("ARG_MODULE_ID");
		displayMode = (DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE"); 
		
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    setMenuVisibility(true);
	}
	
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if (visible && getActivity() instanceof MainActivity) {
			MainActivity mActivity = (MainActivity)getActivity();
			if (mActivity != null) {
				mActivity.setMenuBinder(new ActivityMenuBinder(mActivity, this));
			}
		}
	}
}
