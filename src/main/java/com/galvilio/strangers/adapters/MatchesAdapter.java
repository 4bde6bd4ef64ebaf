package com.galvilio.strangers.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.model.Match;
import com.galvilio.strangers.model.Message;

import java.util.List;

import timber.log.Timber;

/**
 * List adapter for the matches screen. Rows are recycled through a ViewHolder kept as the row
 * view's tag, and one shared click listener opens the tapped match.
 */
public final class MatchesAdapter extends BaseAdapter
{
	private List<Match> matches;
	private Fragment    fragment;
	private LayoutInflater inflater;

	/**
	 * The given list is kept as is, so later changes to it appear after notifyDataSetChanged. It
	 * must not be null, because its size is read right away.
	 */
	public MatchesAdapter(Fragment fragment, List<Match> content)
	{
		matches = content;
		Timber.v("Initialized with " + matches.size() + " size.");
		this.fragment = fragment;
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return matches.size();
	}

	@Override
	public Object getItem(int i)
	{
		return matches.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		// The position doubles as the id, so ids follow list order rather than the match.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Match for current position of list.
		Match match = (Match) getItem(position);
		// Profile
		UserProfile matchInfo;
		// A match without a user gets an empty profile, so the default avatar and the anonymous
		// name below apply to it.
		if (match.getPartner() != null)
			matchInfo = match.getPartner().profile;
		else
			matchInfo = new UserProfile();

		// Prepare UI for reuse.
		ViewHolder    holder;
		// The layout is inflated and the click listener attached only for a new row. Recycled rows
		// keep both and are only rebound below.
		if (convertView == null)
		{
			// Inflate layout...
			convertView = inflater.inflate(R.layout.matches_list_item, parent, false);

			// ...and initialize new holder.
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			holder.lastMessageText = (TextView) convertView.findViewById(R.id.lastMessageText);
			holder.activityText = (TextView) convertView.findViewById(R.id.activityText);
			holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatarImage);
			holder.newIndicator = (ImageView) convertView.findViewById(R.id.newIndicator);

			// Add clicklistener to view.
			convertView.setOnClickListener(itemClickListener);

			// Relate holder with view so it can stay 'usable' in this view.
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		// Set match.
		holder.match = match;

		// Set avatar image.
		String url = matchInfo.avatar;
		com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().e().g();
		if (matchInfo.avatar != null && !matchInfo.avatar.isEmpty())
		{
			// Only reload when the image changed.
			if (holder.avatarImage.getTag() == null || !(holder.avatarImage.getTag()).equals(url))
			{
				// The tag records what the image view already shows. A recycled row with the same
				// URL skips the reload, and the tag is set before the load so repeated binds don't
				// queue it again.
				holder.avatarImage.setTag(url);

				options.b();
				com.bumptech.glide.Glide.with(fragment)
						.load(url)
						.apply(options)
						.into(holder.avatarImage);
			}
		}
		else
		{
			// Default avatar, only reloaded when it changed.
			if (holder.avatarImage.getTag() == null || !(holder.avatarImage.getTag()).equals("default" + Byte.toString(matchInfo.gender)))
			{
				// The key includes the gender, so gender 1 gives "default1". A gender change
				// therefore reloads the default drawable.
				holder.avatarImage.setTag("default" + Byte.toString(matchInfo.gender));
				com.bumptech.glide.Glide.with(fragment)
						.load(Integer.valueOf(R.drawable.avatar_default_unknown))
						.apply(options)
						.into(holder.avatarImage);
			}
		}

		// Set text & visibility.
		String name = matchInfo.firstName;
		if (name == null || name.isEmpty())
			name = fragment.getString(R.string.anonymous);

		holder.nameText.setText(name);
		// Visibility is set on every bind because a recycled row may still show the indicator of
		// another match.
		holder.newIndicator.setVisibility(match.isNew ? View.VISIBLE : View.GONE);

		// Set last message or 'say hello' message.
		Message message = match.getLastMessage();
		org.ocpsoft.prettytime.PrettyTime formatter = new org.ocpsoft.prettytime.PrettyTime();

		// Status & date
		if (message != null)
		{
			// Label
			holder.lastMessageText.setText(message.text);
			// The typeface is set in both branches because a recycled row may still be italic from
			// a match without messages.
			holder.lastMessageText.setTypeface(null, Typeface.NORMAL);

			// Date
			holder.activityText.setText(formatter.format(message.date));
		}
		else
		{
			// Label
			holder.lastMessageText.setText(R.string.matches_message_new);
			holder.lastMessageText.setTypeface(null, Typeface.ITALIC);

			// Date
			holder.activityText.setText(formatter.format(match.createdAt));
		}

		return convertView;
	}

	/* Object holding all references to UI-Elements, so they can be easily be reused for memory reasons. */
	private static final class ViewHolder
	{
		// Match currently being displayed + ui elements
		Match     match;
		TextView  nameText;
		TextView  lastMessageText;
		TextView  activityText;
		ImageView avatarImage;
		ImageView newIndicator;
	}

	/* Method invoked when item is clicked (anywhere, anything due to itemview) */
	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View itemView)
		{
			// Get view of clicked itemView
			ViewHolder holder = (ViewHolder) itemView.getTag();
			// Without a holder or a bound match there is nothing to open, so the click is ignored.
			if (holder != null && holder.match != null)
			{
				// Remove 'new' indicator
				if (holder.match.isNew)
				{
					holder.match.setNew(false); // Mark as seen
					// The flag changes on the match itself, so the list is redrawn to hide the
					// indicator.
					notifyDataSetChanged();
				}

				// Start match activity to show all messages
				Intent intent = new Intent(fragment.getActivity(), MatchActivity.class);
				// The match activity receives only the match id, under "matchId".
				intent.putExtra("matchId", holder.match.id);
				fragment.getActivity().startActivity(intent);
			}
		}
	};
}
