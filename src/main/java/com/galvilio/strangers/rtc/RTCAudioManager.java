/*
 * start saves the current mode, speakerphone and microphone state, takes transient voice-call
 * focus and switches to communication mode. It then registers for headset-plug and SCO broadcasts.
 * Each broadcast reruns updateAudioDeviceState, which builds the available set, picks a device and
 * applies it through setAudioDevice. stop unregisters, releases SCO by selecting NONE, writes back
 * the saved state and abandons focus. The running flag makes a repeated start or stop do nothing.
 */
package com.galvilio.strangers.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import timber.log.Timber;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio for a video chat: puts the device into communication mode and routes the sound to a
 * Bluetooth or wired headset when one is connected, otherwise to the loudspeaker; follows headset
 * changes while running and restores the previous audio state on stop.
 */
public class RTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private boolean bluetoothScoStarted;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> audioDevices = new HashSet<>();

    /**
     * Every registered broadcast triggers a full recheck; the intent's contents are not read.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDeviceState();
        }
    };

    /**
     * Focus changes are only logged; losing focus changes no routing.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Timber.d("onAudioFocusChange: " + focusChange);
                }
            };

    public RTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents events) {
        if (running) {
            return;
        }
        running = true;
        this.events = events;

        // Saved before anything is changed, so stop can put each value back.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // these broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(deviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(deviceReceiver, filter);
        }
        // A first pass chooses the device at once instead of waiting for a broadcast.
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        context.unregisterReceiver(deviceReceiver);
        // Selecting NONE stops SCO if it was started and turns the speakerphone off before the
        // saved speaker state is written back.
        setAudioDevice(AudioDevice.NONE);

        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusChangeListener);
        events = null;
    }

    private void updateAudioDeviceState() {
        if (!running) {
            return;
        }
        boolean bluetooth;
        boolean wired;
        // A device with telephony counts as having an earpiece. From Android M a built-in earpiece
        // in the output list also counts; below M only the SCO and wired-headset queries are
        // available.
        boolean earpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetooth = false;
            wired = false;
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                bluetooth |= type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                wired |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
                earpiece |= type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            }
        } else {
            bluetooth = audioManager.isBluetoothScoOn();
            wired = audioManager.isWiredHeadsetOn();
        }

        Set<AudioDevice> available = new HashSet<>();
        if (bluetooth) {
            available.add(AudioDevice.BLUETOOTH);
        }
        // A plugged headset takes the place of the earpiece.
        if (wired) {
            available.add(AudioDevice.WIRED_HEADSET);
        } else if (earpiece) {
            available.add(AudioDevice.EARPIECE);
        }
        available.add(AudioDevice.SPEAKER_PHONE);

        // A video chat is held away from the ear: headsets first, otherwise the loudspeaker.
        AudioDevice selected = bluetooth ? AudioDevice.BLUETOOTH
                : wired ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;

        // Applied and reported only on a change, so repeated broadcasts with the same state do
        // nothing. Example: plugging a wired headset while on the loudspeaker gives wired true,
        // available {WIRED_HEADSET, SPEAKER_PHONE} and selected WIRED_HEADSET, which turns the
        // speakerphone off.
        if (selected != selectedAudioDevice || !available.equals(audioDevices)) {
            audioDevices = available;
            setAudioDevice(selected);
            if (events != null) {
                events.onAudioDeviceChanged(selectedAudioDevice, audioDevices);
            }
        }
    }

    private void setAudioDevice(AudioDevice device) {
        selectedAudioDevice = device;
        // bluetoothScoStarted keeps SCO start and stop paired, so reselecting the same device
        // neither restarts it nor stops it twice.
        if (device == AudioDevice.BLUETOOTH && !bluetoothScoStarted) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            bluetoothScoStarted = true;
        } else if (device != AudioDevice.BLUETOOTH && bluetoothScoStarted) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothScoStarted = false;
        }
        // The speakerphone is on only for SPEAKER_PHONE; headsets and NONE turn it off.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    }
}
