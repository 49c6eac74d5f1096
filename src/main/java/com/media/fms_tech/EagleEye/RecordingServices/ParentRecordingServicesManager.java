/*
 * Base class for the per-camera recording services. It makes each known subclass a foreground
 * service with its own notification id, and it supplies the scheduling and ffmpeg helpers those
 * services call. A subclass gets its window end from getEndOfSecond. On each pass of its loop it
 * asks getTheAppropriateDuration how long to record from the current second, and
 * getTheAppropriateWaiting how long to sleep. Clips go through loadFFMPEGBinary and
 * accumulateFFMPEGArgumets, whose output path is stamped with the clock shifted by the static
 * TIME_DIFFERENCE.
 */
package com.media.fms_tech.EagleEye.RecordingServices;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.fms_tech.EagleEye.FMSAppConfiguration;
import com.media.fms_tech.EagleEye.FMSDate;
import com.media.fms_tech.EagleEye.FMSStorageManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class ParentRecordingServicesManager extends Service {

    /**
     * Keys used both for the start intent extras and for the saved shared data, so a restarted
     * service reads back the same values.
     */
    protected class RECORDING_EXTRAS {
        public static final String PATH_KEY_EXTRA = "Path";
        public static final String HEAD_OF_SECOND_KEY_EXTRA = "HeadOfSecond";
        public static final String RTSP_KEY_EXTRA = "RTSP";
    }

    /**
     * Each camera type is a distinct power of two, so each one occupies its own bit.
     */
    public class EE_CAMERAS_TYPES {
        public static final int FORWARD = 1;
        public static final int CABIN = 2;
        public static final int BACKWARD = 4;
        public static final int LEFT_SIDE = 8;
        public static final int RIGHT_SIDE = 16;
        public static final int INTERNAL1 = 32;
        public static final int INTERNAL2 = 64;
        public static final int INTERNAL3 = 128;
    }

    protected static String SYNC_DATE_ACTION = "SYNC_DATE_INTENT";
    protected static final String FORMAT_OF_DATE_FROM_SERVER = "yyyyMMddHHmmss";
    /**
     * Offset in milliseconds added to System.currentTimeMillis when output paths are stamped;
     * being static, one value is shared by every recording service in the process.
     */
    public static long TIME_DIFFERENCE;

    private final int MINUTE = 60;
    protected final int BASE_DURATION = FMSAppConfiguration.BASEX_DURATION;

    @Override
    public void onCreate() {
        Notification not = getNotification();
        int num_of_notification = 0;
        // Each subclass gets its own id: the middle digit is the 1 or 2 in the class name and the
        // last digit is the source number, so Recording2ServiceSrc3 gets 523.
        if (this instanceof Recording1ServiceSrc1) {
            num_of_notification = 511;
        } else if (this instanceof Recording2ServiceSrc1) {
            num_of_notification = 521;
        } else if (this instanceof Recording1ServiceSrc2) {
            num_of_notification = 512;
        } else if (this instanceof Recording2ServiceSrc2) {
            num_of_notification = 522;
        } else if (this instanceof Recording1ServiceSrc3) {
            num_of_notification = 513;
        } else if (this instanceof Recording2ServiceSrc3) {
            num_of_notification = 523;
        } else if (this instanceof Recording1ServiceSrc4) {
            num_of_notification = 514;
        } else if (this instanceof Recording2ServiceSrc4) {
            num_of_notification = 524;
        } else if (this instanceof Recording1ServiceSrc5) {
            num_of_notification = 515;
        } else if (this instanceof Recording2ServiceSrc5) {
            num_of_notification = 525;
        } else if (this instanceof Recording1ServiceSrc6) {
            num_of_notification = 516;
        } else if (this instanceof Recording2ServiceSrc6) {
            num_of_notification = 526;
        } else if (this instanceof Recording1ServiceSrc7) {
            num_of_notification = 517;
        } else if (this instanceof Recording2ServiceSrc7) {
            num_of_notification = 527;
        } else if (this instanceof Recording1ServiceSrc8) {
            num_of_notification = 518;
        } else if (this instanceof Recording2ServiceSrc8) {
            num_of_notification = 528;
        }
        // Any other subclass keeps 0 and is not moved to the foreground, since startForeground
        // needs a non-zero id.
        if (num_of_notification != 0) {
            startForeground(num_of_notification, not);
        }
    }

    private Notification getNotification() {
        Notification.Builder builder;
        builder = new Notification.Builder(this);
        // The title names the concrete service and the subtext is the time the notification was
        // built; neither is refreshed later.
        builder.setContentTitle(this.getClass().getSimpleName())
                .setAutoCancel(true).setSubText(FMSDate.
                        getFormattedStringDate(new Date(), "yyyy/MM/dd/ HH:mm:ss")).
                setSmallIcon(android.R.mipmap.sym_def_app_icon).setContentText("Process Running");
        Notification notification = builder.build();
        return notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Ends the recording loop running on the given thread, if any: the interrupt ends its loop and
     * its looper is quit, so the thread ends. An ffmpeg run it started finishes its window.
     */
    protected void endRecordingLoop(HandlerThread loopThread) {
        if (loopThread != null) {
            loopThread.interrupt();
            loopThread.quit();
        }
    }

    /**
     * Returns the first non-null external media directory whose path matches the regex for the
     * chosen storage: 1 looks for "emulated", 2 looks for "sdcard1". Any other value leaves the
     * pattern empty, which no absolute path matches. That case, like a missed match, falls back to
     * the primary external storage directory.
     */
    private String getPathOfSelectedStorage(int storage, Context ctx) {
        File mediaDirs[] = ctx.getExternalMediaDirs();
        String pattern = "";
        switch (storage) {
            case 1:
                //External Storage
                pattern = "(.*)emulated(.*)";
                break;
            case 2:
                //SD Card
                pattern = "(.*)sdcard1(.*)";
        }
        for (File dir : mediaDirs) {
            if (dir != null) {
                if (dir.getAbsolutePath().matches(pattern)) {
                    return dir.getAbsolutePath();
                }
            }
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Loads the cpu architecture dependent binary
     */
    protected FFmpeg loadFFMPEGBinary(Context context, FFmpeg commandFFmpeg) {
        // Only a null instance triggers loading; a non-null one is returned untouched. If the
        // device is not supported, the exception is logged and the fetched instance is still
        // returned.
        if (commandFFmpeg == null) {
            Log.w("Loading Binary", "Loaded from " + getClass().getName());
            commandFFmpeg = FFmpeg.getInstance(context);
            try {
                commandFFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        Log.d("Loading FFMPEG", "start first loading");
                    }

                    @Override
                    public void onFailure() {
                        Log.e("Loading FFMPEG", "fail first loading");
                    }

                    @Override
                    public void onSuccess() {
                        Log.d("Loading FFMPEG", "success first loading");
                    }

                    @Override
                    public void onFinish() {
                        Log.d("Loading FFMPEG", "finish first loading");
                    }
                });
            } catch (FFmpegNotSupportedException e) {
                Log.e("com", e.toString());
            }
        }
        return commandFFmpeg;
    }

    public static String getTheWrongMessageOnlyFromFFMPEGFailure(String errorStringFromFFMPEG) {
        String correctErrorMessage = errorStringFromFFMPEG;
        // Longer messages lose their first 1487 characters and keep only the first line of the
        // rest, so a 2000-character message yields the text from index 1487 up to the next
        // newline. A null message throws NullPointerException.
        if (1487 < correctErrorMessage.length()) {
            correctErrorMessage = correctErrorMessage.substring(1487);
            correctErrorMessage = correctErrorMessage.split("\n")[0];
        }
        return correctErrorMessage;
    }

    protected String[] accumulateFFMPEGArgumets(String path, int duration, String rtspURL, int source) throws CustomException {
        Calendar calendar = getTheCorrectedTimeCalender(TIME_DIFFERENCE);
        // Reads RTSP over UDP with a 5-second socket timeout (given in microseconds), drops audio,
        // copies video without re-encoding and overwrites an existing file. It stops after
        // duration plus 0.1 s, so 4 gives -t 4.1.
        String cmd = "-rtsp_transport udp -stimeout 5000000 -i " + rtspURL
                + " -an -t " + Double.toString((double) duration + 0.1) + " -vcodec copy"
                + " -y " + FMSStorageManager.getPathOfFolder(path, source, calendar);
        Log.e("FFMPEG Command", cmd);
        Log.e("FFMPEG TIME", calendar.getTime().toString());
        // Splitting on single spaces means the URL and path must contain no spaces, or they become
        // extra arguments.
        return cmd.split(" ");
    }

    /**
     * Returns now plus the offset; an offset of -2000 puts the calendar two seconds behind the
     * device clock.
     */
    private synchronized Calendar getTheCorrectedTimeCalender(long timeDifference) {
        long rightLong = System.currentTimeMillis() + timeDifference;
        Log.e("Caller Of GetCorrected", getClass().getName());
        Log.e("timeDifferenceFromMeth", Long.toString(timeDifference));
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(rightLong);
        return tmp;
    }

    protected int getEndOfSecond(int headOfSecond) {
        // Wraps once into the minute: with BASE_DURATION 10, head 20 gives 30 and head 55 gives 65
        // - 60 = 5.
        int endSecond = headOfSecond + BASE_DURATION;
        if (endSecond < MINUTE) {
            return endSecond;
        }
        endSecond = endSecond - MINUTE;
        return endSecond;
    }

    /**
     * Get time of waiting based on current second
     *
     * @param headBeforeEnd
     * @param headOfSecond
     * @param endSecond
     * @param currentTimeSecond @return the time of waiting
     */
    protected int getTheAppropriateWaiting(boolean headBeforeEnd, int headOfSecond, int endSecond, int currentTimeSecond) {
        int waiting = 0;
        // Take a window that stays within one minute, such as head 20 and end 30 with
        // BASE_DURATION 10. At second 25 (inside) it waits 5 + 10 = 15. At second 10 it waits 10.
        // At second 35 it waits 20 + 60 - 35 = 45, reaching the next minute's head.
        if (headBeforeEnd) {
            if (currentTimeSecond >= headOfSecond && currentTimeSecond <= endSecond) {
                return (endSecond - currentTimeSecond) + BASE_DURATION;
            }
            waiting = headOfSecond - currentTimeSecond;
            if (waiting > 0) {
                return waiting;
            }
            return (headOfSecond + MINUTE) - currentTimeSecond;
        } else {
            // Take a wrapping window, such as head 55 and end 5. Outside it (seconds 5 to 54) the
            // wait runs to the head, which is 25 at second 30. Inside, second 2 waits 53 and
            // second 57 waits 58; exactly at the head it waits a full 60.
            if (currentTimeSecond >= endSecond && currentTimeSecond < headOfSecond) {
                waiting = headOfSecond - currentTimeSecond;
                return waiting;
            } else {
                waiting = headOfSecond - currentTimeSecond;
                if (waiting > 0) {
                    return waiting;
                }
                return (headOfSecond + MINUTE) - currentTimeSecond;
            }
        }
    }


    /**
     * Get the duration of the recording based on the time parameter
     *
     * @param headBeforeEnd
     * @param headOfSecond
     * @param endSecond
     * @param currentTimeSecond @return -1 if no recording in this case
     */
    protected int getTheAppropriateDuration(boolean headBeforeEnd, int headOfSecond, int endSecond, int currentTimeSecond) {
        int duration = -1;
        if (headBeforeEnd) {
            //Case we recording
            if (currentTimeSecond >= headOfSecond && currentTimeSecond <= endSecond) {
                // Head 20, end 30 and second 25 give 5; second 30 gives 0, and any other second
                // keeps -1.
                duration = endSecond - currentTimeSecond;
            }
        } else {
            //Case we not recording
            if (currentTimeSecond >= endSecond && currentTimeSecond < headOfSecond) {
            } else {
                // With head 55 and end 5, second 2 gives 3, while second 57 gives -52, corrected
                // to 5 + 60 - 57 = 8. Seconds 5 to 54 keep -1.
                duration = endSecond - currentTimeSecond;
                if (duration < 0) {
                    return (endSecond + MINUTE) - currentTimeSecond;
                }
            }
        }
        return duration;
    }

    /**
     * Checked exception carrying only a message; accumulateFFMPEGArgumets declares it.
     */
    static class CustomException extends Exception {

        public CustomException(String detailMessage) {
            super(detailMessage);
        }
    }
}
