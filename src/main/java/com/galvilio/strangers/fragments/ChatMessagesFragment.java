/*
 * Shows a list of chat messages backed by an adapter that onCreateView builds over a new empty
 * list. addMessage appends a message, records the list position of each remote one, refreshes the
 * list and scrolls to the end. When the layout attribute read in onInflate enables fade-on-touch,
 * pressing the list makes it opaque, and releasing it lets it fade to transparent. Each added
 * message triggers the same reveal and fade.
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

import timber.log.Timber;

import com.galvilio.strangers.R;
import com.galvilio.strangers.adapters.ChatMessageAdapter;
import com.galvilio.strangers.res.Styleables;
import com.galvilio.strangers.chat.ChatMessage;
import com.galvilio.strangers.ui.ChatMessagesListView;

import java.util.ArrayList;

public class ChatMessagesFragment extends Fragment {

    /**
     * onCreateView replaces the adapter each time, so messages added before the view is recreated
     * are not kept.
     */
    public ChatMessageAdapter adapter;

    private ChatMessagesListView messageList;

    private boolean fadeOnTouch;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Index 0 of the styleable is the fade-on-touch flag, which defaults to false when absent.
        TypedArray ts = context.obtainStyledAttributes(attrs, Styleables.ChatMessagesFragment);

        if (ts == null) return;

        fadeOnTouch = ts.getBoolean(0, false);
        ts.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View root = inflater.inflate(R.layout.messages_fragment,
                                     parent,
                                     false);

        adapter = new ChatMessageAdapter(getActivity(), new ArrayList<ChatMessage>());

        messageList = root.findViewById(R.id.chatMessages);
        messageList.setAdapter(adapter);
        // Starts in the same intercepting state that fadeOutMessages restores.
        messageList.setIntercepting(true);

        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (fadeOnTouch) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        revealMessages();
                    }
                    else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        fadeOutMessages();
                    }
                }
                // Returning false lets the list handle the touch itself, so scrolling still works
                // while the fade is driven from here.
                return false;
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollToBottom();
    }

    private void revealMessages() {
        messageList.setIntercepting(false);
        // Cancelling stops a fade that is waiting or running, so the list stays fully visible
        // while touched.
        messageList.animate().cancel();
        messageList.setAlpha(1.0f);
    }

    private void fadeOutMessages() {
        messageList.setIntercepting(true);
        messageList.animate().cancel();
        // An already transparent list gets no new animation; otherwise it waits 2000 ms and then
        // fades over 2000 ms, disappearing 4 s after release.
        if (messageList.getAlpha() != 0.0f) {
            messageList.animate()
                       .alpha(0.0f)
                       .setStartDelay(2000)
                       .setDuration(2000)
                       .start();
        }
    }

    public void addMessage(String message, boolean fromSelf) {
        ChatMessage msg = new ChatMessage();
        msg.text = message;
        msg.fromSelf = fromSelf;
        // The timestamp is in whole seconds: 1,700,000,123,456 ms becomes 1,700,000,123.
        msg.timestamp = System.currentTimeMillis() / 1000;

        adapter.messages.add(msg);
        if (!msg.fromSelf) {
            // The index of the just-added message is size − 1, so a third message that is remote
            // records position 2.
            adapter.remotePositions.add(adapter.messages.size() - 1);
        }
        adapter.notifyDataSetChanged();
        scrollToBottom();

        // Revealing and then fading right away shows a new message at full opacity for 2 s before
        // it fades out.
        if (fadeOnTouch) {
            revealMessages();
            fadeOutMessages();
        }
    }

    private void scrollToBottom() {
        // With 5 items the selection moves to index 4, the newest message.
        messageList.setSelection(messageList.getCount() - 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.v("On detach");
    }
}
