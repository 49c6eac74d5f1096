// Stand-in for the libffmpeg Android wrapper: an FFmpegExecuteResponseHandler whose callbacks do
// nothing, so callers override only the ones they need.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onFinish() {
    }
}
