// Stand-in for the libffmpeg Android wrapper: callbacks of one ffmpeg run, all delivered on the
// main looper.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {

    /** Called once before the program starts. */
    void onStart();

    /** Called for each line the program prints (standard output and error together). */
    void onProgress(String message);

    /** Called with the whole output when the program exits with code 0. */
    void onSuccess(String message);

    /** Called with the whole output when the program exits with another code or cannot start. */
    void onFailure(String message);

    /** Called last, after onSuccess or onFailure. */
    void onFinish();
}
