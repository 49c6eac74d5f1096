// Stand-in for the libffmpeg Android wrapper: thrown when an instance is asked to run a second
// command while its first one is still running.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
