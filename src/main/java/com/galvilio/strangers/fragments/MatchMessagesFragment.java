/*
 * Displays the messages of the match held by the host MatchActivity, which must be the host
 * because onCreate casts to it. onCreate builds the adapter over that activity's match.messages,
 * and MatchMessagesRefresher later calls notifyDataSetChanged and scrollToBottom. The touch
 * listener gives the same fade-on-touch behaviour as ChatMessagesFragment, written inline.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvilio.strangers.R;
import com.galvilio.strangers.adapters.MatchMessagesAdapter;
import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.res.Styleables;
import com.galvilio.strangers.ui.ChatMessagesListView;

public class MatchMessagesFragment extends Fragment {

    /**
     * Package-private so MatchMessagesRefresher can notify it. It stays null when the activity was
     * finishing in onCreate, and in that case the list gets a null adapter.
     */
    MatchMessagesAdapter adapter;
    private ChatMessagesListView messageList;
    private boolean fadeOnTouch;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Reads the same styleable as ChatMessagesFragment, with index 0 as the fade flag.
        TypedArray ts = context.obtainStyledAttributes(attrs, Styleables.ChatMessagesFragment);

        if (ts == null) return;

        fadeOnTouch = ts.getBoolean(0, false);
        ts.recycle();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A MatchActivity closing for a missing match has nothing to show.
        if (getActivity().isFinishing()) return;

        // The adapter is given the host's match.messages list, which is what the refresher's
        // notifyDataSetChanged reports on.
        adapter = new MatchMessagesAdapter(getActivity(), ((MatchActivity) getActivity()).match.messages);
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollToBottom();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View root = inflater.inflate(R.layout.messages_fragment,
                                     parent,
                                     false);

        messageList = root.findViewById(R.id.chatMessages);
        messageList.setAdapter(adapter);
        messageList.setIntercepting(true);

        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (fadeOnTouch) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // On press the list shows fully and stops intercepting, and any pending
                        // fade is cancelled.
                        messageList.setIntercepting(false);
                        messageList.animate().cancel();
                        messageList.setAlpha(1.0f);
                    }
                    else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        messageList.setIntercepting(true);
                        messageList.animate().cancel();
                        // On release the list waits 2000 ms and then fades over 2000 ms, unless it
                        // is already transparent.
                        if (messageList.getAlpha() != 0.0f) {
                            messageList.animate()
                                       .alpha(0.0f)
                                       .setStartDelay(2000)
                                       .setDuration(2000)
                                       .start();
                        }
                    }
                }
                return false;
            }
        });

        return root;
    }

    /**
     * Public for MatchMessagesRefresher; it needs onCreateView to have set messageList. With 5
     * items it selects index 4.
     */
    public void scrollToBottom() {
        messageList.setSelection(messageList.getCount() - 1);
    }
}
