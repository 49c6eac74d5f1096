// Stand-in for the libffmpeg Android wrapper: declared by loadBinary for a device without a
// usable ffmpeg program.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
