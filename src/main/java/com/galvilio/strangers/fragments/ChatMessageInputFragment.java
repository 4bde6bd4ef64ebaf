/*
 * A fragment with a text field and a send button; tapping send clears the field and hands the text
 * to a sender on a new background thread. onAttach sets the sender by casting the host context to
 * ChatActivity or MatchActivity. Before attach and after detach, the sender is a shared fallback
 * that only logs.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import timber.log.Timber;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.activities.chat.ChatActivity;

public class ChatMessageInputFragment extends Fragment implements View.OnClickListener {

    public interface ChatMessageSender {
        void send(String message);
    }

    /**
     * Shared by every instance as the fallback sender, so a send with no host activity goes to the
     * log and nowhere else.
     */
    private static ChatMessageSender loggingSender = new ChatMessageSender() {
        @Override
        public void send(String message) {
            Timber.v("Sending chat message: " + message);
        }
    };

    ChatMessageSender sender = loggingSender;

    private EditText messageInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.v("On attach");
        // Any host that is not a ChatActivity is cast to MatchActivity, so both activities must
        // implement ChatMessageSender.
        if (context instanceof ChatActivity) {
            sender = (ChatActivity) context;
        }
        else {
            sender = (MatchActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View root = inflater.inflate(R.layout.message_input_fragment, parent, false);

        ImageButton sendButton = root.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);

        messageInput = root.findViewById(R.id.messageEdit);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.v("On detach");
        // A send thread that reads the field after detach then only logs instead of calling the
        // departed activity.
        sender = loggingSender;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendButton:
                // messageInput stays null until onCreateView has run.
                if (messageInput != null) {
                    final String message = messageInput.getText().toString();
                    // Empty text is ignored, but whitespace-only text is still sent.
                    if (!message.isEmpty()) {
                        messageInput.setText("");
                        // In a video chat (type 1), drop the input focus and hide the keyboard
                        if (getActivity() instanceof ChatActivity) {
                            ChatActivity activity = ((ChatActivity) getActivity());
                            App app = (App) activity.getApplication();
                            if (app.chatManager.chatSettings.chatType == 1) {
                                messageInput.clearFocus();
                                activity.hideKeyboard();
                            }
                        }
                        // The text was captured in a final local before the field was cleared, so
                        // the thread sends what was typed; send runs off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sender.send(message);
                            }
                        }).start();
                    }
                }
                break;
        }
    }
}
