/*
 * Hosts a forum browsing screen by placing a single ForumBrowseFragment child into its
 * R.id.forum_browse_root_frame container. onCreateView reads the "ModuleId" argument and inflates
 * the container. Later, onActivityCreated posts a runnable that adds the child, passing the same
 * module id. onResume makes this fragment's menu visible and registers an ActivityMenuBinder on
 * the host MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.system.dz.specialspiel.R;

import app.core.menu.ActivityMenuBinder;
import app.core.util.AppLogger;

public class ForumBrowseHostFragment extends Fragment
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		try
		{

			// Posting with a zero delay runs the child transaction after the current lifecycle
			// callback returns. The isAdded check inside skips it if the host was detached in
			// between.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isAdded()) return;

					FragmentManager fm = ForumBrowseHostFragment.this.getChildFragmentManager();
					// The tag lookup stops a second child from being added when the child fragment
					// manager already holds one.
					Fragment frag = fm.findFragmentByTag("ForumBrowseFragment");
					if (frag == null)
					{
						frag = new ForumBrowseFragment();
						Bundle bundle = new Bundle();
						bundle.putLong("ModuleId", moduleId);
						frag.setArguments(bundle);
						frag.setRetainInstance(true);
						FragmentTransaction transaction = ForumBrowseHostFragment.this.getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			}, 0);

		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
		}
	}

	/**
	 * Set from the "ModuleId" argument in onCreateView, which runs before onActivityCreated, so
	 * the posted runnable passes this value on to the child.
	 */
	public long moduleId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The creator must supply arguments; with none, getArguments returns null and this line
		// throws.
		this.moduleId = getArguments().getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		try
		{
			this.setMenuVisibility(true);
			// The cast assumes the host is a MainActivity; a failed cast is caught and logged, so
			// no menu binder is set.
			MainActivity activity = (MainActivity)this.getActivity();
			activity.setMenuBinder(new ActivityMenuBinder(activity, this));
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
		}
	}
}
