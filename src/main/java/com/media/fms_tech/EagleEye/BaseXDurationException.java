/*
 * Checked exception with a fixed message about a zero or negative video duration.
 */
package com.media.fms_tech.EagleEye;

class BaseXDurationException extends Exception {

    public BaseXDurationException() {
        super("BaseX, duration of video cannot be a zero or negative value");
    }
}
