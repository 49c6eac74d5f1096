/*
 * Sends one string payload to a bound service over a Messenger and then unbinds. The caller passes
 * an instance to bindService; when onServiceConnected fires, the payload is wrapped in a Message
 * whose what code is the chosen type and whose Bundle holds it under the key "message".
 */
package com.media.fms_tech.EagleEye.LogMessenger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.media.fms_tech.EagleEye.EagleEyeApplication;

/**
 * One-shot carrier: holds a single payload and sends it once, as soon as the service connects,
 * then releases its binding.
 */
public class ConnectionBetweenServices implements ServiceConnection {

    /**
     * Set only while connected.
     */
    private Messenger messenger;
    private String message;
    private int typeOfMessage;

    public ConnectionBetweenServices(String message, int typeOfMessage) {
        this.message = message;
        this.typeOfMessage = typeOfMessage;
    }

    public static class TypeOfMessages
    {
        public static final int LOG_MESSAGE = 1;
        public static final int PATH_MESSAGE = 2;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        messenger = new Messenger(service);
        // The what code picks the receiver's branch; LogFileService handles LOG_MESSAGE only.
        Message messageTemplate = Message.obtain(null, typeOfMessage);

        Bundle extra = new Bundle();
        // The key "message" must equal LogFileService's NAME_OF_MESSAGE_PARAM, or the receiver
        // reads null.
        extra.putString("message", message);
        messageTemplate.setData(extra);

        try {
            messenger.send(messageTemplate);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs even after a failed send, so the binding is always released here.
        EagleEyeApplication.getAppContext().getApplicationContext().unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        messenger = null;
    }
}
