package com.galvilio.strangers.fragments.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.chat.ChatProperties;

import util.log.AppLog;

/**
 * The chat's control bar: next chat, show/hide the message input, like, view the partner's
 * profile, and for video chats mute own media, mute the partner and switch the camera. The host
 * activity is the PublisherControlListener that carries each control out.
 */
public class PublisherControlFragment extends Fragment implements View.OnClickListener {

    public interface PublisherControlListener {
        void nextChat();

        void toggleInputContainer();

        void sendLike();

        void viewProfile();

        /**
         * Toggles muting of the own media; returns true when it is active (not muted) afterwards.
         */
        boolean isPublisherMuted();

        /**
         * Toggles muting of the partner's media; returns true when it is active afterwards.
         */
        boolean isSubscriberMuted();

        void cycleCameraAction();
    }

    private PublisherControlListener listener;

    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PublisherControlListener) {
            listener = (PublisherControlListener) context;
        } else {
            AppLog.error("Activity must implement fragment's callback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_fragment_pub_control, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.buttonNextChat:
                listener.nextChat();
                break;
            case R.id.buttonToggleInput:
                listener.toggleInputContainer();
                break;
            case R.id.buttonLike:
                listener.sendLike();
                break;
            case R.id.buttonViewProfile:
                listener.viewProfile();
                break;
            case R.id.buttonMutePublisher:
                v.setAlpha(listener.isPublisherMuted() ? 1f : 0.4f);
                break;
            case R.id.buttonMuteSubscriber:
                v.setAlpha(listener.isSubscriberMuted() ? 1f : 0.4f);
                break;
            case R.id.buttonCycleCamera:
                listener.cycleCameraAction();
                break;
        }
    }

    /**
     * Wires the controls for the current chat: the media controls only for video chats, the like
     * button only when the server allows a like.
     */
    public static final class InitControlsTask implements Runnable {

        private final PublisherControlFragment fragment;

        public InitControlsTask(PublisherControlFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            View root = fragment.rootView;
            if (root == null) {
                return;
            }
            ChatProperties chat = ((App) fragment.getActivity().getApplication()).chatManager.chatSettings;
            boolean video = chat != null && chat.chatType == 1;
            boolean canLike = chat != null && chat.canSendLike;

            int[] buttons = {R.id.buttonNextChat, R.id.buttonToggleInput, R.id.buttonLike, R.id.buttonViewProfile,
                    R.id.buttonMutePublisher, R.id.buttonMuteSubscriber, R.id.buttonCycleCamera};
            for (int id : buttons) {
                root.findViewById(id).setOnClickListener(fragment);
            }
            root.findViewById(R.id.buttonLike).setVisibility(canLike ? View.VISIBLE : View.GONE);
            int media = video ? View.VISIBLE : View.GONE;
            root.findViewById(R.id.buttonMutePublisher).setVisibility(media);
            root.findViewById(R.id.buttonMuteSubscriber).setVisibility(media);
            root.findViewById(R.id.buttonCycleCamera).setVisibility(media);
        }
    }
}
