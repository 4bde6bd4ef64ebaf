/*
 * Binds a match's messages to list rows, choosing the local bubble layout (type 0) for messages
 * whose sender equals the match's participantId and the remote layout (type 1) for all others. The
 * Context must be a MatchActivity, because the row type is read from its match; any other Context
 * fails the cast when the first row is typed. Rows are recycled through a ViewHolder, and only the
 * text is rebound.
 */
package com.galvilio.strangers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.model.Message;

import java.util.List;

import timber.log.Timber;

public final class MatchMessagesAdapter extends BaseAdapter {

  /**
   * Stored by reference, so changes to the caller's list appear after the adapter is notified.
   */
  private List<Message> messages;
  private Context context;
  private LayoutInflater inflater;

  public MatchMessagesAdapter(Context context, List<Message> messages) {
    this.messages = messages;
    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public final int getItemViewType(int position) {
    Message message = (Message) getItem(position);
    return ((MatchActivity) context).match.participantId == message.senderId ? 0 : 1;
  }

  @Override
  public final int getViewTypeCount() {
    return 2;
  }

  @Override
  public final int getCount() {
    return messages.size();
  }

  @Override
  public final Object getItem(int position) {
    return messages.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    Message message = (Message) getItem(position);

    int type = getItemViewType(position);

    View view;
    ViewHolder holder;
    if (null == convertView) {

      // The list passes back only views of the same type, so a recycled view already has the right
      // layout and skips inflation.
      switch (type) {
        case 0:
          view = inflater.inflate(R.layout.chat_message_local, parent, false);
          break;
        case 1:
          view = inflater.inflate(R.layout.chat_message_remote, parent, false);
          break;
        default:
          Timber.e("Unknown type");
          return null;
      }

      holder = new ViewHolder();

      holder.body = (TextView) view.findViewById(R.id.messageBody);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ViewHolder) convertView.getTag();
    }

    holder.body.setText(message.text);

    return view;
  }

  private static final class ViewHolder {
    TextView body;
  }

}
