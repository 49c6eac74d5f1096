// Stand-in for the libffmpeg Android wrapper: runs the ffmpeg program of org.bytedeco:ffmpeg.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one ffmpeg command at a time per instance, each on a background thread of its own. Every
 * callback is posted on the main looper.
 */
public class FFmpeg {

    /** Path of the ffmpeg program, looked up once for the whole process. */
    private static String binaryPath;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread loadTask;
    /** The command of this instance that is still running, or null. Guarded by this. */
    private Run currentRun;

    private FFmpeg() {
    }

    /** Returns a new instance on every call, so each caller runs its own commands. */
    public static FFmpeg getInstance(Context context) {
        return new FFmpeg();
    }

    /** Unpacks the ffmpeg program on first use and returns its path. */
    private static synchronized String getBinaryPath() {
        if (binaryPath == null) {
            String path = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
            if (path == null) {
                throw new UnsatisfiedLinkError("No ffmpeg program for this platform");
            }
            binaryPath = path;
        }
        return binaryPath;
    }

    /**
     * Looks up the ffmpeg program on a background thread and reports onStart, then onSuccess or
     * onFailure, then onFinish.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded;
                try {
                    getBinaryPath();
                    loaded = true;
                } catch (Exception | LinkageError e) {
                    loaded = false;
                }
                final boolean success = loaded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess();
                        } else {
                            handler.onFailure();
                        }
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg-load");
        loadTask = task;
        task.start();
    }

    /** The loading task started by loadBinary, or null when loadBinary was never called. */
    public Thread getFfmpegLoadLibraryAsyncTask() {
        return loadTask;
    }

    /**
     * Starts ffmpeg with the given arguments. It reports onStart, onProgress for each output line,
     * then onSuccess (exit code 0) or onFailure with the whole output, then onFinish.
     */
    public void execute(String[] cmd, FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        final Run run;
        synchronized (this) {
            if (currentRun != null) {
                throw new FFmpegCommandAlreadyRunningException(
                        "FFmpeg command is already running, only one command at a time is allowed");
            }
            run = new Run(cmd.clone(), handler);
            currentRun = run;
        }
        post(run, new Runnable() {
            @Override
            public void run() {
                run.handler.onStart();
            }
        });
        new Thread(run, "ffmpeg-execute").start();
    }

    /** Ends the running command. Its onFailure and onFinish callbacks still follow. */
    public void terminateProcess() {
        Run run;
        synchronized (this) {
            run = currentRun;
        }
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Ends the running command without any further callbacks. Returns true if a command was
     * running.
     */
    public boolean killRunningProcesses() {
        Run run;
        synchronized (this) {
            run = currentRun;
            currentRun = null;
        }
        if (run == null) {
            return false;
        }
        run.silenced = true;
        run.stop();
        return true;
    }

    /** Same as killRunningProcesses. */
    public void killProcess() throws NoSuchFieldException, IllegalAccessException {
        killRunningProcesses();
    }

    private synchronized void finished(Run run) {
        if (currentRun == run) {
            currentRun = null;
        }
    }

    /** Posts a callback of the run on the main looper, unless the run is killed by then. */
    private void post(final Run run, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!run.silenced) {
                    callback.run();
                }
            }
        });
    }

    /** One ffmpeg command, run on its own thread. */
    private class Run implements Runnable {
        final String[] args;
        final FFmpegExecuteResponseHandler handler;
        volatile boolean silenced;
        private Process process;
        private boolean stopped;

        Run(String[] args, FFmpegExecuteResponseHandler handler) {
            this.args = args;
            this.handler = handler;
        }

        synchronized void stop() {
            stopped = true;
            if (process != null) {
                // Forcibly: an ffmpeg blocked on network input ignores a plain terminate.
                process.destroyForcibly();
            }
        }

        @Override
        public void run() {
            StringBuilder output = new StringBuilder();
            int exitCode = -1;
            try {
                List<String> command = new ArrayList<String>();
                command.add(getBinaryPath());
                command.addAll(Arrays.asList(args));
                ProcessBuilder builder = new ProcessBuilder(command);
                builder.redirectErrorStream(true);
                Process started = null;
                synchronized (this) {
                    if (!stopped) {
                        started = builder.start();
                        process = started;
                    }
                }
                if (started == null) {
                    output.append("ffmpeg was stopped before it started\n");
                } else {
                    readOutput(started, output);
                    exitCode = started.waitFor();
                }
            } catch (InterruptedException e) {
                output.append(e).append('\n');
                Thread.currentThread().interrupt();
            } catch (Exception | LinkageError e) {
                output.append(e).append('\n');
            }
            // Not running any more before the final callbacks, so onFinish may execute again.
            finished(this);
            final String text = output.toString();
            final boolean success = exitCode == 0;
            post(this, new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        handler.onSuccess(text);
                    } else {
                        handler.onFailure(text);
                    }
                }
            });
            post(this, new Runnable() {
                @Override
                public void run() {
                    handler.onFinish();
                }
            });
        }

        private void readOutput(Process started, StringBuilder output) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(),
                    Charset.forName("UTF-8")));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    post(this, new Runnable() {
                        @Override
                        public void run() {
                            handler.onProgress(progress);
                        }
                    });
                }
            } catch (IOException e) {
                // The stream is closed when the process is destroyed; the exit code tells the rest.
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
    }
}
