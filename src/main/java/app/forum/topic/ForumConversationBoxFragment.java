/*
 * Shows a paged list of conversations for one forum module, with a refresh action and a
 * new-conversation action. onActivityCreated reads ARG_MODULE_ID, builds the list with a header
 * spacer and a loading footer, and starts the first LoadConversationsTask. Each task fetches page
 * + 1 in the background. On success it increments page, creates or extends the
 * ConversationAdapter, and removes the footer once a short page arrives. Scrolling to the end, the
 * refresh item, or result code 1 from the new-conversation screen start further loads; the last
 * two first reset page to -1. Tapping a row stores the item in the shared forum session and
 * notifies the host activity.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.system.dz.specialspiel.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.api.ForumRepository.ForumPage;
import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumModule;
import app.common.MenuIconTinter;
import app.core.util.AppLogger;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DimensionUtils;

public class ForumConversationBoxFragment extends Fragment
{
	/**
	 * Taken from the host activity in onAttach; it is told the module id and conversation id of
	 * each tapped row.
	 */
	public OnConversationSelectedListener listener;
	public ApplicationContext appContext;
	public TextView emptyView;
	public ListView listView;
	public ConversationAdapter adapter;
	/**
	 * Current or last page load, null before the first one. Its FINISHED status gates new loads
	 * from scrolling and refresh.
	 */
	public LoadConversationsTask loadTask;
	public ForumModule forumModule;
	public View footerView;
	public long moduleId;
	/**
	 * Index of the last page loaded successfully; -1 means none, so the next task requests page 0.
	 */
	public int page = -1;
	/**
	 * Number of conversations requested per page. A page with fewer items than this ends paging.
	 */
	public int pageSize = 20;
	/**
	 * Cleared when a short page arrives. This stops scroll-triggered loads and removes the loading
	 * footer.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll handler before it starts a load, and reset to false after a successful
	 * page.
	 */
	public boolean loading = false;

	public interface OnConversationSelectedListener
	{
		public void onConversationSelected(Long moduleID, String conversationID);
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, returning -1 when no dimension is
	 * found.
	 */
	public int getActionBarHeight()
	{
		TypedValue tv = new TypedValue();
		int[] attrs = new int[]
		{ R.attr.actionBarSize };
		TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
		int size = ta.getDimensionPixelSize(0, -1);
		ta.recycle();
		return size;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		View view = getView();

		try
		{
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// The module id comes from the fragment arguments and selects the ForumModule used for
			// sign-in checks and loading.
			moduleId = this.getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getForumModule(moduleId);

			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme())
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			View mActionBarHeader = new View(getActivity());
			// The spacer is the action bar height plus 2 dp. Because the spacer takes list
			// position 0, tapped positions are one ahead of adapter indices, which
			// openConversation corrects.
			mActionBarHeader.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F))));
			mActionBarHeader.setMinimumHeight(getActionBarHeight());
			mActionBarHeader.setClickable(true);
			listView.addHeaderView(mActionBarHeader);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// totalItemCount includes the header and footer views, so it is positive even
					// before any conversation is loaded.
					if (!hasMore || visibleItemCount <= 0 || totalItemCount <= 0) return;

					// True when the last visible row is the last list item; for example,
					// firstVisibleItem 10 plus 8 visible rows equals a total of 18.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount)
					{
						if (loading) return;

						// A null task or one still running starts nothing, so at most one load is
						// in flight at a time.
						if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED)
						{
							loadTask = new LoadConversationsTask();
							loadTask.execute();
						}
					}
				}
			});

			// The loading footer is added before any adapter is set on the list. It holds no item,
			// so it is not selectable and a tap on it reaches no click listener.
			if (hasMore)
			{
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// When the view is rebuilt on this same fragment instance, a finished task means the
			// adapter already holds data, so it is reattached instead of reloaded. A task that is
			// still running attaches the adapter itself in onPostExecute.
			if (loadTask != null)
			{
				if (loadTask.getStatus() == AsyncTask.Status.FINISHED)
				{
					if (adapter != null)
					{
						if (adapter.getCount() > 0)
						{
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
						else
						{
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used when opening ForumNewConversationActivity. A result code
		// of 1 clears the list and reloads from the first page.
		if (requestCode == 8 && resultCode == 1)
		{
			if (adapter != null)
			{
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			// Reset to -1 so the new task requests page 0.
			page = -1;			
			hasMore = true;
			loadTask = new LoadConversationsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement the listener; otherwise a ClassCastException naming
			// the activity is thrown.
			listener = (OnConversationSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// appContext is set here, before onActivityCreated and the menu code use it.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		//set icon color
		try
		{
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem menuNewConversationItem = menu.findItem(R.id.menu_new_conversation);

			// Icons are tinted white when the action bar background's contrast colour is white,
			// and grey600 otherwise.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE)
			{
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);

				menuNewConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewConversationItem, R.color.white);
			}
			else
			{
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

				menuNewConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewConversationItem, R.color.grey600);
			}
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_conversation_box, null);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.menu_refresh:
				// Refresh is ignored while a load is running, so the page reset cannot race an
				// in-flight task.
				if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
				{
					if (adapter != null)
					{
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					page = -1;
					hasMore = true;
					loadTask = new LoadConversationsTask();
					loadTask.execute();
				}
				break;
			case R.id.menu_new_conversation:
				// A signed-out user goes to the sign-in screen with no result awaited. A signed-in
				// user opens the new-conversation screen with request code 8, handled in
				// onActivityResult.
				if (!this.forumModule.isSignedIn())
				{
					Intent i = new Intent(appContext, ForumSignInActivity.class);
					i.putExtra("ARG_MODULE_ID", this.moduleId);
					appContext.startActivity(i);
				}
				else
				{
					Intent i = new Intent(appContext, ForumNewConversationActivity.class);
					i.putExtra("ARG_MODULE_ID", this.moduleId);
					startActivityForResult(i, 8);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.setMenuVisibility(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	// ------------------------------------------------------------------------
	// START: Open Conversation
	// ------------------------------------------------------------------------
	public final void openConversation(int position)
	{
		// position is offset by the action bar header view
		ConversationItem item = adapter.getItem(position-1);
		// The selected item is stored in the shared forum session before the listener receives
		// only its ids.
		appContext.forumSession.currentConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}

	// ------------------------------------------------------------------------
	// END: Open Conversation
	// ------------------------------------------------------------------------

	public final void dismissProgress()
	{
		try
		{
			// The view may already be gone when a task finishes. FadeOutListener hides the bar
			// once the fade ends.
			if (getView() != null)
			{
				final ProgressBar progress = getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new FadeOutListener(progress));
				progress.startAnimation(anim);
			}
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
		}
	}

	public final void displayProgress()
	{
		try
		{
			// Unlike dismissProgress, this does not check for a missing view; the resulting
			// exception is caught and logged.
			ProgressBar progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
		}
	}

	// -----------------------------------------------------------------------------------------
	// START: CONVERSATION VIEW HOLDER
	// -----------------------------------------------------------------------------------------
	public class ConversationViewHolder
	{
		public TextView titleView;
		public TextView authorView;
		public SimpleDraweeView avatarView;
		public TextView shortContentView;
		public TextView timeView;
	}

	// -----------------------------------------------------------------------------------------
	// END: CONVERSATION VIEW HOLDER
	// -----------------------------------------------------------------------------------------

	// -----------------------------------------------------------------------------------------
	// START: Conversation Adapter
	// -----------------------------------------------------------------------------------------
	public class ConversationAdapter extends ArrayAdapter<ConversationItem>
	{
		public LayoutInflater inflater;
		public int layoutResId;
		public ApplicationContext context;
		/**
		 * This is the same list passed to super, which ArrayAdapter uses as its backing list, so
		 * rows added by addAll are also read through it in getView.
		 */
		public List<ConversationItem> items;

		public ConversationAdapter(Context context, int resource, List<ConversationItem> conversations, int layoutResId)
		{
			super(context, resource, conversations);
			this.context = (ApplicationContext) context.getApplicationContext();
			this.items = conversations;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{

				ConversationViewHolder holder;
				// New rows cache their child views in a holder stored as the tag, and recycled
				// rows reuse that holder instead of searching again.
				if (convertView == null)
				{

					convertView = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = convertView.findViewById(R.id.conversationauthor);
					holder.timeView = convertView.findViewById(R.id.conversationtime);
					holder.titleView = convertView.findViewById(R.id.conversationtitle);
					holder.shortContentView = convertView.findViewById(R.id.shortcontent);
					holder.avatarView = convertView.findViewById(R.id.usericon);

					convertView.setTag(holder);
				}
				else
				{
					holder = (ConversationViewHolder) convertView.getTag();
				}

				ConversationItem ci = items.get(position);

				//avatar
				String authorDisplayName = null;
				String authorUserImageUrl = null;
				// participants maps an author key to a map whose "icon_url" holds a string and
				// whose "username" holds bytes, decoded with the platform default charset.
				if (ci.participants != null)
				{
					if (ci.participants.containsKey(ci.author)){
						HashMap m = (HashMap) ci.participants.get(ci.author);
						
						if (m.containsKey("icon_url")){
							authorUserImageUrl = (String)m.get("icon_url");
						}
						if (m.containsKey("username")){
							authorDisplayName = new String((byte[])m.get("username"));
						}						
					}
				}

				// With a URL, a Fresco controller loads the avatar; passing the old controller
				// lets the recycled view reuse it. Otherwise a theme-specific default avatar is
				// shown.
				if (authorUserImageUrl != null && authorUserImageUrl.length() > 0){
					Uri uri = Uri.parse(authorUserImageUrl);
					com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
							.setUri(uri);
				    builder.setAutoPlayAnimations(true);
					builder.setOldController(holder.avatarView.getController());
					com.facebook.drawee.controller.AbstractDraweeController controller = builder.build();
					holder.avatarView.setController(controller);
				}
				else{
					if (context.themeManager.isDarkTheme())
					{
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					}
					else
					{
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}
								
				//display item's author being replaced by displayname
				if (authorDisplayName == null)
				{
					// Without a participant username, the raw author value is shown.
					authorDisplayName = ci.author;
				}
				holder.authorView.setText(authorDisplayName);

				Date messageDate = ci.date;
				if (messageDate != null)
				{
					holder.timeView.setVisibility(View.VISIBLE);
					// A message from today shows only its time; an older one shows its date, both
					// in the device time zone.
					if (DateFormatter.isSameDay(messageDate, new Date()))
					{
						holder.timeView.setText(DateFormatter.formatTime(this.context, messageDate, TimeZone.getDefault()));
					}
					else
					{
						holder.timeView.setText(DateFormatter.formatDate(this.context, messageDate, TimeZone.getDefault()));
					}
				}
				else
				{
					holder.timeView.setVisibility(View.VISIBLE);
					// Empty text clears any time left over from a recycled row.
					holder.timeView.setText("");
				}

				if (this.context.themeManager.isDarkTheme())
				{
					holder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
					holder.shortContentView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
				}
				else
				{
					holder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(this.context.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(this.context.getResources().getColor(R.color.theme_light_footer));
					holder.shortContentView.setTextColor(this.context.getResources().getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the title view rather than leaving stale text.
				if (ci.title != null && ci.title.length() > 0)
				{
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(ci.title);
				}
				else
				{
					holder.titleView.setVisibility(View.GONE);
				}

			}
			catch (Exception ex)
			{
				AppLogger.logException(ex);
			}

			// convertView is returned even if binding threw partway, so the row may show partial
			// data.
			return convertView;
		}

	}

	// -----------------------------------------------------------------------------------------
	// END: Conversation Adapter
	// -----------------------------------------------------------------------------------------

	// -----------------------------------------------------------------------------------------
	// START: Load Conversations Task
	// -----------------------------------------------------------------------------------------

	public class LoadConversationsTask extends AsyncTask<Void, Void, ForumPage<ConversationList>>
	{
		@Override
		public void onPreExecute()
		{
			// Runs on the UI thread before the background fetch starts, hiding the empty message
			// and showing the progress bar.
			emptyView.setVisibility(View.GONE);
			displayProgress();
		}

		@Override
		public ForumPage<ConversationList> doInBackground(Void... arg0)
		{
			ForumPage<ConversationList> forumPage = null;
			try
			{
				// page changes only in onPostExecute, so from page -1 this requests page 0, and
				// after page 0 it requests page 1.
				int nextPage = page + 1;
				forumPage = appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
			}
			catch (Exception ex)
			{
				// A failed fetch returns null, which onPostExecute treats as a failure.
				AppLogger.logException(ex);
			}
			return forumPage;
		}

		@Override
		public void onPostExecute(ForumPage<ConversationList> forumPage)
		{
			// A result arriving after the fragment is detached is dropped.
			if (!isAdded())
			{
				return;
			}
			if (forumPage != null && forumPage.success && forumPage.data != null && forumPage.data.conversations != null && forumPage.data.conversations.size() >= 0)
			{
				//load successfully
				page++;

				// The first successful page creates the adapter with the theme's card layout and
				// that page's list as the backing list. Later pages are appended.
				if (adapter == null)
				{
					if (appContext.themeManager.isDarkTheme())
					{
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, forumPage.data.conversations, R.layout.forum_conversation_box_card_dark);
					}
					else
					{
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, forumPage.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				}
				else
				{
					adapter.addAll(forumPage.data.conversations);
					// After the view is rebuilt, the new ListView may not yet have the existing
					// adapter attached.
					if (listView.getAdapter() == null)
					{
						listView.setAdapter(adapter);
					}
				}

				// With pageSize 20, a page of 13 ends paging and removes the footer. A full page
				// of 20 keeps it, and a later empty page ends paging.
				if (forumPage.data.conversations.size() < pageSize)
				{
					hasMore = false;
				}
				if (!hasMore)
				{
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0)
				{
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				else
				{
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// After the first page, the list is positioned at the first row below the header.
				if (page == 0)
				{
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				dismissProgress();
			}
			else
			{
				// On failure the server's message is shown if it has one; otherwise the standard
				// error text is shown. Rows of earlier pages stay shown.
				if (adapter == null || adapter.getCount() == 0)
				{
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String errorMsg;
				if (forumPage != null && forumPage.message != null && forumPage.message.length() > 0)
				{
					errorMsg = forumPage.message;
				}
				else
				{
					errorMsg = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
			}
			// The progress bar is dismissed after both success and failure.
			dismissProgress();
		}

		@Override
		public void onProgressUpdate(Void... values)
		{
		}

	}

	/**
	 * Hides the given progress bar when the fade-out animation ends, so it leaves no space or
	 * spinner behind.
	 */
	public class FadeOutListener implements Animation.AnimationListener
	{

		public FadeOutListener(ProgressBar progress)
		{
			this.progressBar = progress;

		}

		public ProgressBar progressBar;

		@Override
		public void onAnimationEnd(Animation animation)
		{
			this.progressBar.setVisibility(View.GONE);

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{

		}

	}
	// -----------------------------------------------------------------------------------------
	// END: Load Conversations Task
	// -----------------------------------------------------------------------------------------

}
