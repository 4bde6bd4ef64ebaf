/*
 * Binds chat messages to list rows, inflating a local or remote bubble layout per row and
 * rebinding only the message text on recycled rows. A row is remote (view type 1) when its index
 * is in remotePositions, a set that callers fill; all other rows are local (type 0).
 */
package com.galvilio.strangers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.chat.ChatMessage;

import java.util.ArrayList;
import java.util.TreeSet;

import timber.log.Timber;

public final class ChatMessageAdapter extends BaseAdapter {

  /**
   * Stored by reference, not copied, so callers append to their own list and then notify the
   * adapter.
   */
  public ArrayList<ChatMessage> messages;
  /**
   * Holds list indices, not messages, so it must stay aligned with messages; inserting a message
   * earlier in the list without shifting these indices gives rows the wrong bubble.
   */
  public TreeSet<Integer> remotePositions;
  private LayoutInflater inflater;

  public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages) {
    this.remotePositions = new TreeSet<>();
    this.messages = messages;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public final int getItemViewType(int position) {
    return remotePositions.contains(position) ? 1 : 0;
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

    ChatMessage message = (ChatMessage) getItem(position);

    View view;
    ViewHolder holder;
    // Recycling is safe across layouts because getViewTypeCount reports two types, so the list
    // only passes back a view of the same type.
    if (null == convertView) {
      int type = getItemViewType(position);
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
