package com.media.fms_tech.EagleEye;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts Android's audio into call mode for the voice call and picks the device the call is heard
 * on among those present: a wired headset when one is plugged in, else the speaker phone.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    /**
     * Called with the selected device and every device available.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        Log.d(TAG, "start");
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        Set<AudioDevice> availableDevices = new HashSet<>();
        availableDevices.add(AudioDevice.SPEAKER_PHONE);
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            availableDevices.add(AudioDevice.EARPIECE);
        if (audioManager.isWiredHeadsetOn())
            availableDevices.add(AudioDevice.WIRED_HEADSET);

        AudioDevice selectedDevice = availableDevices.contains(AudioDevice.WIRED_HEADSET)
                ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selectedDevice == AudioDevice.SPEAKER_PHONE);
        Log.d(TAG, "selected " + selectedDevice + " of " + availableDevices);
        if (audioManagerEvents != null)
            audioManagerEvents.onAudioDeviceChanged(selectedDevice, availableDevices);
    }
}
