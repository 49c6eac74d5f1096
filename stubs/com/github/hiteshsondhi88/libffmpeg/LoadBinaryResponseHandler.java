// Stand-in for the libffmpeg Android wrapper: callbacks of FFmpeg.loadBinary, all delivered on
// the main looper. They do nothing unless overridden.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
