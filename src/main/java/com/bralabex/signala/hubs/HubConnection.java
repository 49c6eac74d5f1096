/*
 * Connects to a SignalR hub endpoint over long polling and carries hub calls both ways. Start
 * fixes the set of proxies and builds the connectionData JSON from their lowercased names. It then
 * starts a poll thread that negotiates, connects, starts and polls, handing each batch of messages
 * to the matching HubProxy. Invocations from HubProxy are serialized to JSON and sent on one
 * daemon send thread, which reads the connection token only while Connected. The state, the
 * started flag and the token are shared under mLock, and changeState is the only code that assigns
 * the state. Results, errors and state reports are all posted to the main looper.
 */
package com.bralabex.signala.hubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralabex.signala.transport.ConnectionState;
import com.bralabex.signala.transport.StateBase;
import com.bralabex.signala.transport.longpolling.LongPollingTransport;

/**
 * A SignalR 2 hub connection over long polling. It is started once: after it has become
 * Disconnected (by Stop or by any failure) it stays so, and a new HubConnection is needed.
 * Every callback is delivered on the main thread.
 */
public class HubConnection {
    private static final String TAG = "HubConnection";

    /**
     * The address with one trailing "/" and then a trailing "/hubs" removed. Every transport URL
     * is built on it.
     */
    private final String mBaseUrl;
    private final LongPollingTransport mTransport;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Sends run on their own thread so they never wait behind a pending poll.
    private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HubConnection-send");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Supplies the "I" field of each invocation, starting at 0. It is incremented on every invoke,
     * even one whose send later fails.
     */
    private final AtomicInteger mInvocationId = new AtomicInteger();
    // Keyed by the lowercased hub name; only changed before Start.
    private final Map<String, HubProxy> mProxies = new HashMap<String, HubProxy>();

    private final Object mLock = new Object();
    // Guarded by mLock.
    private ConnectionState mState = ConnectionState.Disconnected;
    /**
     * Set by the first Start and never cleared. It makes CreateHubProxy throw and makes any later
     * Start a logged no-op.
     */
    private boolean mStarted;
    /**
     * Published only after connect succeeds while still Connecting. It stays null before that, so
     * Stop and send see no token until then.
     */
    private String mConnectionToken;

    /**
     * Written on the poll thread and read from any caller. mConnectionData is written in Start and
     * read without the lock on the poll, send and abort threads.
     */
    private volatile String mConnectionId;
    private volatile String mConnectionData;

    /**
     * url is the hubs address, e.g. "http://host/signalr/hubs". The context is accepted for
     * compatibility with callers; the connection does not need it.
     */
    public HubConnection(String url, Context context, LongPollingTransport transport) {
        String baseUrl = url;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (baseUrl.endsWith("/hubs")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - "/hubs".length());
        }
        mBaseUrl = baseUrl;
        mTransport = transport;
    }

    /** Called on the main thread once for every state change. */
    public void OnStateChanged(StateBase oldState, StateBase newState) {
    }

    /**
     * Lookup is case-insensitive, so "Chat" and "chat" return the same proxy. That proxy keeps the
     * spelling of the first call, which is what its invocations send as "H".
     */
    public IHubProxy CreateHubProxy(String hubName) throws OperationApplicationException {
        synchronized (mLock) {
            if (mStarted) {
                throw new OperationApplicationException("Hub proxies must be created before Start");
            }
            String key = hubName.toLowerCase(Locale.US);
            HubProxy proxy = mProxies.get(key);
            if (proxy == null) {
                proxy = new HubProxy(this, hubName);
                mProxies.put(key, proxy);
            }
            return proxy;
        }
    }

    /** The ConnectionId given by negotiate; null before. */
    public String getConnectionId() {
        return mConnectionId;
    }

    /**
     * Runs once. It fixes connectionData from the proxies existing now, moves Disconnected to
     * Connecting, and leaves all network work to the worker thread.
     */
    public void Start() {
        synchronized (mLock) {
            if (mStarted) {
                Log.w(TAG, "Start called more than once");
                return;
            }
            mStarted = true;
            // Produces text such as [{"name":"chat"}] from the lowercased keys. It is sent with
            // every request. With several hubs the order follows the HashMap and is unspecified.
            JSONArray hubs = new JSONArray();
            try {
                for (String name : mProxies.keySet()) {
                    hubs.put(new JSONObject().put("name", name));
                }
            } catch (JSONException e) {
                // put fails only on a null key, and "name" is not null, so this path is not
                // expected.
                throw new IllegalStateException(e);
            }
            mConnectionData = hubs.toString();
            changeState(ConnectionState.Disconnected, ConnectionState.Connecting);
        }
        // Every transport call blocks, so the connection runs off the caller's thread. The thread
        // is a daemon, so it does not keep the process alive.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "HubConnection-poll");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Moves to Disconnected from any other state. A second Stop, or a Stop after a failure, finds
     * the state already Disconnected and returns.
     */
    public void Stop() {
        final String token;
        synchronized (mLock) {
            // The token is read in the same locked block as the state change. So a token that
            // runConnection publishes is either seen here, or runConnection sees Disconnected and
            // aborts with it itself.
            token = mConnectionToken;
            if (!changeState(null, ConnectionState.Disconnected)) {
                return;
            }
        }
        // Aborting also makes the server answer the pending poll, which then ends the poll loop.
        if (token != null) {
            // abort is a blocking HTTP request and Stop may be called on the main thread, so it
            // runs on its own thread.
            Thread aborter = new Thread(new Runnable() {
                @Override
                public void run() {
                    abortQuietly(token);
                }
            }, "HubConnection-abort");
            aborter.setDaemon(true);
            aborter.start();
        }
    }

    /** negotiate, connect, start, then poll until Stop or the first failure. Runs on its own thread. */
    private void runConnection() {
        try {
            // The ConnectionId is published before the state check, so getConnectionId returns it
            // even if Stop came during negotiate.
            JSONObject negotiation = mTransport.negotiate(mBaseUrl, mConnectionData);
            String token = negotiation.getString("ConnectionToken");
            mConnectionId = negotiation.getString("ConnectionId");
            // If Stop came during negotiate, there is no token yet and nothing to abort.
            if (!isInState(ConnectionState.Connecting)) {
                return;
            }

            JSONObject answer = mTransport.connect(mBaseUrl, token, mConnectionData);
            boolean stopped;
            synchronized (mLock) {
                // Publishing the token under the lock leaves exactly one of Stop and this thread to abort.
                stopped = mState != ConnectionState.Connecting;
                if (!stopped) {
                    mConnectionToken = token;
                }
            }
            // Stop saw no token, so this thread aborts the connection the server has just opened.
            if (stopped) {
                abortQuietly(token);
                return;
            }
            // "C" is the message cursor. When it is absent or null it stays null, and the first
            // poll then omits messageId.
            String messageId = answer.isNull("C") ? null : answer.optString("C");
            // Messages carried in the connect answer are handed out before start is requested.
            dispatchMessages(answer);

            JSONObject started = mTransport.start(mBaseUrl, token, mConnectionData);
            if (!"started".equals(started.optString("Response"))) {
                throw new IOException("Unexpected start answer: " + started);
            }
            // Returns false when Stop won the race during start. Stop has then already aborted
            // with the published token.
            if (!changeState(ConnectionState.Connecting, ConnectionState.Connected)) {
                return;
            }

            // Each poll can block up to the poll read timeout. The state is checked again
            // afterwards so that an answer arriving after Stop is dropped undispatched.
            while (isInState(ConnectionState.Connected)) {
                answer = mTransport.poll(mBaseUrl, token, mConnectionData, messageId);
                if (!isInState(ConnectionState.Connected)) {
                    break;
                }
                // The cursor moves only when the answer carries "C". Otherwise the next poll
                // resumes from the last known cursor.
                if (!answer.isNull("C")) {
                    messageId = answer.optString("C");
                }
                dispatchMessages(answer);
            }
        } catch (Exception e) {
            // Logs only when this call caused the change. A failure that follows Stop, such as a
            // poll broken by abort, finds Disconnected already set and is not logged.
            if (changeState(null, ConnectionState.Disconnected)) {
                Log.e(TAG, "Connection failed", e);
            }
        }
    }

    /**
     * Silently does nothing when "M" is absent. Entries that are not objects, and hubs without a
     * proxy, are logged and skipped.
     */
    private void dispatchMessages(JSONObject answer) {
        JSONArray messages = answer.optJSONArray("M");
        if (messages == null) {
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.optJSONObject(i);
            if (json == null) {
                Log.w(TAG, "Ignoring message " + messages.opt(i));
                continue;
            }
            HubInvocationMessage message = new HubInvocationMessage(json);
            // Read without the lock. The map only changes before Start, and the poll thread is
            // started after that.
            HubProxy proxy = mProxies.get(message.getHubName());
            if (proxy == null) {
                Log.w(TAG, "No proxy for hub " + message.getHubName());
                continue;
            }
            proxy.dispatch(message);
        }
    }

    /** Sends a hub invocation on the send thread; used by HubProxy. */
    void invoke(String hubName, String method, List<String> args, final HubInvokeCallback callback) {
        // Example: hub "Chat", method "send", args ["hi"] as the first call gives
        // {"H":"Chat","M":"send","A":["hi"],"I":"0"}. Null args become [].
        final String data;
        try {
            JSONObject message = new JSONObject();
            message.put("H", hubName);
            message.put("M", method);
            message.put("A", new JSONArray(args != null ? args : new ArrayList<String>()));
            message.put("I", Integer.toString(mInvocationId.getAndIncrement()));
            data = message.toString();
        } catch (JSONException e) {
            deliverError(callback, e);
            return;
        }
        try {
            // Throws RejectedExecutionException once changeState has shut the executor down on
            // Disconnected.
            mSendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    send(data, callback);
                }
            });
        } catch (RejectedExecutionException e) {
            deliverError(callback, new IllegalStateException("The connection is not connected"));
        }
    }

    private void send(String data, final HubInvokeCallback callback) {
        String token;
        synchronized (mLock) {
            // Yields a token only while Connected, so an invoke made during Connecting fails
            // instead of waiting.
            token = mState == ConnectionState.Connected ? mConnectionToken : null;
        }
        if (token == null) {
            deliverError(callback, new IllegalStateException("The connection is not connected"));
            return;
        }
        try {
            JSONObject answer = mTransport.send(mBaseUrl, token, mConnectionData, data);
            // A non-null "E" is the server's error text and becomes the callback's Exception.
            // Otherwise "R" is converted by resultText.
            if (!answer.isNull("E")) {
                deliverError(callback, new Exception(answer.optString("E")));
                return;
            }
            final String result = resultText(answer.opt("R"));
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.OnResult(true, result);
                    }
                }
            });
        } catch (IOException | JSONException e) {
            deliverError(callback, e);
        }
    }

    /** A string result is given as is, any other value as its JSON text, no result as "". */
    private static String resultText(Object result) {
        // Examples: "R":"ok" gives ok, "R":5 gives 5, "R":{"a":1} gives {"a":1}, and a missing or
        // null "R" gives "".
        if (result == null || result == JSONObject.NULL) {
            return "";
        }
        if (result instanceof String) {
            return (String) result;
        }
        if (result instanceof Number) {
            try {
                // numberToString writes a whole double such as 2.0 as "2".
                return JSONObject.numberToString((Number) result);
            } catch (JSONException e) {
                return result.toString();
            }
        }
        return result.toString();
    }

    /**
     * Posts even when the callback is null, so errors from any thread arrive on the main thread in
     * the same queue as results.
     */
    private void deliverError(final HubInvokeCallback callback, final Exception ex) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.OnError(ex);
                }
            }
        });
    }

    /**
     * Package-private so that HubProxy's handler calls share the main-thread queue with results
     * and state reports.
     */
    void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    private boolean isInState(ConnectionState state) {
        synchronized (mLock) {
            return mState == state;
        }
    }

    /**
     * Moves to the given state when the current one is from (null: any other state) and reports
     * the change. Returns whether the state changed.
     */
    private boolean changeState(ConnectionState from, ConnectionState to) {
        // Example: changeState(Connecting, Connected) while Disconnected returns false.
        // changeState(null, Disconnected) while Disconnected also returns false, so only the first
        // stop or failure is reported.
        synchronized (mLock) {
            if (mState == to || (from != null && mState != from)) {
                return false;
            }
            // Both states are captured now, because the report runs later on the main thread.
            final StateBase oldState = new StateBase(mState);
            final StateBase newState = new StateBase(to);
            mState = to;
            // Shutting down the send executor makes invoke reject new sends.
            if (to == ConnectionState.Disconnected) {
                // Sends still queued run and fail; later ones are rejected.
                mSendExecutor.shutdown();
            }
            // Posted under the lock so the reports keep the order of the changes.
            post(new Runnable() {
                @Override
                public void run() {
                    OnStateChanged(oldState, newState);
                }
            });
            return true;
        }
    }

    /**
     * Only logs a failure, because every caller has already moved the state to Disconnected.
     */
    private void abortQuietly(String token) {
        try {
            mTransport.abort(mBaseUrl, token, mConnectionData);
        } catch (IOException e) {
            Log.w(TAG, "Abort failed", e);
        }
    }
}
