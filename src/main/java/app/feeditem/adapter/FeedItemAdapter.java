/*
 * Binds a list of articles to a RecyclerView, where null entries stand for non-article rows.
 * Article rows come from one layout with the given margin on all sides, while header and spacer
 * rows are plain views sized in dp. Binding writes each article's title, its feed name with the
 * date, and a state line built from starring, playback and download progress. Playback fields on
 * the article are refreshed from the application on every bind. The list passed in is kept, so
 * addItems and removeItem change the caller's list in place.
 */
package app.feeditem.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.system.dz.specialspiel.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.core.util.DateFormatter;
import app.core.util.DimensionUtils;

/**
 * The article rows (view type 1, one span each) in the layout the list gives. Nulls in the list are the header
 * (position 0, view type -1) and the spacer rows (-2), both full width. Of the list's layout arguments, the row
 * layout and the row margin are used; the others (second layout, grid/list flags, names, first spacer) change nothing.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ApplicationContext app;
    private List<FeedItem> items;
    /**
     * Used to look up a feed by id for the info line; a feed missing here shows no name.
     */
    private final Hashtable<Long, Feed> feedsById;
    private final int layoutRes;
    private final int margin;
    /**
     * While this is false, refreshItem sends no notifications.
     */
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext app, List<FeedItem> items, com.appyet.data.Module module,
                           Hashtable<Long, Feed> feedsById, Hashtable<Long, com.appyet.data.Module> modulesById,
                           int layoutRes, int secondaryLayoutRes, int margin, boolean grid, boolean list,
                           String layoutName, String cardStyle, int firstSpacerPosition) {
        this.app = app;
        // A null list becomes an empty one, so the adapter never works on null.
        this.items = items == null ? new ArrayList<>() : items;
        this.feedsById = feedsById;
        this.layoutRes = layoutRes;
        this.margin = margin;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions, such as NO_POSITION from a click, give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        // Appends to the caller's list, then reports only the new range so existing rows are not
        // bound again.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf compares with equals, and only the first match is removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Redraws the item's row; while the list is not shown the rows are reloaded on return instead. */
    public void refreshItem(FeedItem item) {
        int position = item == null ? -1 : items.indexOf(item);
        if (active && position >= 0)
            notifyItemChanged(position);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemViewType(int position) {
        // A null at position 0 is the header and any other null is a spacer: [null, a, b, null, c]
        // gives -1, 1, 1, -2, 1.
        if (items.get(position) == null)
            return position == 0 ? -1 : -2;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Negative types get a bare view: 4 dp high for the header, or 50 dp with the spacer
        // colour for a spacer.
        if (viewType < 0) {
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DimensionUtils.dpToPx(app, viewType == -1 ? 4 : 50)));
            if (viewType == -2)
                view.setBackgroundResource(R.color.feeditem_spacer);
        } else {
            // The row layout's params must be MarginLayoutParams, and the same margin goes on all
            // four sides.
            view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(margin, margin, margin, margin);
        }
        // An anonymous holder is enough because binding looks the views up by id every time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Header and spacer rows have nothing to bind.
        if (item == null)
            return;
        // Playback state is copied onto the item on every bind, so a redraw picks up changes made
        // in the application.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(app.playingFeedItemId);
        item.playState = app.playingState;

        TextView title = holder.itemView.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        // Unread articles are bold in the unread colour, and read ones are normal in the read
        // colour.
        title.setTypeface(null, item.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);
        title.setTextColor(app.getResources().getColor(item.getIsRead() ? R.color.feeditem_read : R.color.feeditem_unread));

        // The feed is looked up by id in feedsById; an item without a feed, or with an unknown id,
        // leaves the name out.
        Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
        String info = feed == null || feed.getTitle() == null ? "" : feed.getTitle();
        // This gives "Feed · date", just the date, just the name, or an empty line.
        if (item.getPubDate() != null)
            info += (info.isEmpty() ? "" : " · ") + DateFormatter.formatDate(app, item.getPubDate(), TimeZone.getDefault());
        ((TextView) holder.itemView.findViewById(R.id.feeditem_info)).setText(info);
        TextView state = holder.itemView.findViewById(R.id.feeditem_state);
        state.setText(stateText(item));
        // length() measures the text just set, so an empty state hides the view.
        state.setVisibility(state.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private String stateText(FeedItem item) {
        // Starts with a star for starred items. Each later part is prefixed by a space, and the
        // final trim drops the leading one when the item is unstarred.
        StringBuilder text = new StringBuilder(item.getIsStar() ? "★" : "");
        if (item.isPlaying)
            text.append(' ').append(app.getString(R.string.feeditem_playing));
        // DownloadState indexes the download_states array, and negative values mean no download,
        // so they are skipped. An item at 42.6 percent while downloading gets its state label
        // followed by "43%".
        if (item.getEnclosureLink() != null && item.DownloadState >= 0) {
            text.append(' ').append(app.getResources().getStringArray(R.array.download_states)[item.DownloadState]);
            if (item.DownloadState == Download.STATE_DOWNLOADING)
                text.append(' ').append(Math.round(item.PercentDownloaded)).append('%');
        }
        return text.toString().trim();
    }
}
