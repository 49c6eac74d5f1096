/*
 * A bound service that appends text records to one file per day in the FMS_Logs folder on external
 * storage. Clients bind, receive the binder of the Messenger, and send Messages. The handler
 * writes only LOG_MESSAGE payloads. A static queue holds records that could not be written, such
 * as when the file lock was unavailable. Those records are retried in arrival order before or with
 * the next incoming record.
 */
package com.media.fms_tech.EagleEye.LogMessenger;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.FileUtils;

public class LogFileService  extends Service{

    static private String LOG_FOLDER = "FMS_Logs";
    static private String TEXT_EXTENSION = ".txt";
    static private String INTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * This is static, so it is shared by every instance of the service. It keeps unwritten records
     * oldest first.
     */
    static private Queue<String> concurrentQueue = new ConcurrentLinkedQueue<>();
    private static String LOG_DIRECTORY_PATH = INTERNAL_PATH + "/" + LOG_FOLDER;
    private static String NAME_OF_MESSAGE_PARAM = "message";


    public static String getLogDirectoryPath()
    {
        return LOG_DIRECTORY_PATH;
    }

    class myMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String message = bundle.getString(NAME_OF_MESSAGE_PARAM);

            // Any other what code, including PATH_MESSAGE, falls through without writing.
            switch (msg.what)
            {
                case ConnectionBetweenServices.TypeOfMessages.LOG_MESSAGE:
                    try {
                        doWriteLog(message);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Only the parent folders are created here. The file itself is created later when
     * RandomAccessFile opens it in "rw" mode.
     */
    private static void createLogFileIfNotExist(String filePath)
    {
        try {
            FileUtils.forceMkdirParent(new File(filePath));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getCompleteLogFilePath()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the +1 is needed. Month and day are not zero-padded, so
        // month index 2 and day 5 yield "_3_5.txt".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String filePath = INTERNAL_PATH + "/" + LOG_FOLDER + "/" + year + "_" + month + "_" + day + TEXT_EXTENSION;

        createLogFileIfNotExist(filePath);
        return filePath;
    }

    private static void doWriteLog(String logText) throws IOException {
        concurrentQueue.add(logText);
        // The head record is removed only after it is written. The loop stops at the first
        // failure, which leaves that record and all later ones queued for the next message. An
        // IOException also leaves the head record queued.
        while (!concurrentQueue.isEmpty() && writeToLogFile(concurrentQueue.peek())){
            concurrentQueue.remove();
        }
    }

    private static boolean writeToLogFile(String logTextGained) throws  IOException
    {
        boolean logTextIsWritten = false;
        File file = new File(getCompleteLogFilePath());

        // Get a file channel for the file
        RandomAccessFile writer = new RandomAccessFile(file, "rw");
        FileChannel channel = writer.getChannel();
        FileLock lock = null;
        try {
            // Try acquiring the lock without blocking. This method returns
            // null or throws an exception if the file is already locked.
            lock = channel.tryLock();

            if (lock!=null) {
                // We success!
                writer.seek(writer.length());
                // A line separator goes before every record except the first in the file, so the
                // file never starts with a blank line.
                if (writer.length() > 0)
                    writer.write(System.lineSeparator().getBytes());

                // UTF-8 keeps every char, also those outside Latin-1.
                writer.write(logTextGained.getBytes(StandardCharsets.UTF_8));

                logTextIsWritten = true;
            }

        } catch (OverlappingFileLockException e) {
            Log.e("tryingToLockLog",String.valueOf(e.getCause()));
            Log.e("OverlapFileLockExcep",String.valueOf(e.getMessage()));

        } finally {
            // The lock stays null when tryLock returned null or threw an overlap exception. In
            // both cases the method returns false, so the record stays queued.
            if (lock == null)
                Log.e("tryingToLockLog","I couldn't log to logFile");
            else
                lock.release();
            writer.close();
            channel.close();
        }
        return logTextIsWritten;
    }

    /**
     * The Handler is built with the service, and every binding returns this same Messenger's
     * binder.
     */
    Messenger messenger = new Messenger(new myMessageHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
