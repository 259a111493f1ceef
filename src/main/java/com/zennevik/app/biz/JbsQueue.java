/*
 * Sends a Request to the server through a chain of HTTP calls and delivers one final string or
 * error. send posts the message to the queue URL and reads an upload time from the reply.
 * sendUploadTime posts that time to the poll URL. Without a message id, the poll reply is the
 * result; with one, listen polls the alternate URL until the server time rises, then fetchMessage
 * reads the queued reply that carries our id. Every outcome passes through DialogDismissCallback.
 * Call showProgress before send so the dialog exists when results arrive, and cancel() at any time
 * to make later responses be ignored.
 */
package com.zennevik.app.biz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.zennevik.app.beta.R;
import com.nortalix.common.async.AsyncResult;
import com.nortalix.common.async.AsyncResultDelegate;
import com.nortalix.common.async.NullAsyncResult;
import com.nortalix.common.async.UiAsyncResultAdapter;
import com.nortalix.common.http.HttpHelper;
import com.nortalix.common.log.Log;

import java.security.SecureRandom;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class JbsQueue {
    /**
     * Shared by all instances and used only to make the 16 random bytes of each message id.
     */
    private static SecureRandom random = new SecureRandom();
    /**
     * URL-safe base64 without '=' padding, so a 16-byte id always encodes to 22 characters.
     */
    private static BaseEncoding encoder = BaseEncoding.base64Url().omitPadding();
    /**
     * Static, so it holds the highest server time seen by any instance; a later listen fetches
     * only once the server passes that value.
     */
    private static long lastServerTime;
    private Context context;
    private AsyncResult<String> callback;
    private ProgressDialog progressDialog;

    private String messageId;
    private boolean withMessageId;
    /**
     * Set only by cancel() and never reset, so a canceled instance stays canceled.
     */
    private boolean canceled = false;
    /**
     * Counts consecutive listen replies whose server time did not rise; it is reset to zero when a
     * progress message arrives.
     */
    private int pollCount = 0;
    /**
     * Starts at 1 and is incremented before each use, so the first progress update shows two dots.
     */
    private int dotCount = 1;
    private Request request;

    public JbsQueue(Context context) {
        this.context = context;
    }

    /**
     * A resId of 0 selects the default please-wait text. The dialog cannot be closed by back or an
     * outside touch; only its Cancel button closes it. It is created and shown here, so call this
     * from the main thread, before send. Returns this for chaining.
     */
    public JbsQueue showProgress(int resId) {
        if (resId == 0) {
            resId = R.string.please_wait;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resId));
        progressDialog.setIndeterminate(true);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button closes the dialog itself; cancel() only sets the flag, so the request
                // in flight still completes but its response is dropped.
                cancel();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
        return this;
    }

    public void cancel() {
        Log.logDebug("JbsQueue", "Canceling");
        canceled = true;
    }

    /**
     * A null callback becomes a NullAsyncResult so the rest of the chain never checks for null.
     * With progress true the caller's callback is also wrapped in UiAsyncResultAdapter. The result
     * is always wrapped in DialogDismissCallback and stored in this.callback, which every later
     * step reports to.
     */
    public void send(Request request, boolean progress, boolean withMessageId, AsyncResult<String> callback) {
        this.request = request;
        if (callback == null) {
            callback = new NullAsyncResult<String>();
        }

        if (progress) {
            this.callback = new DialogDismissCallback(new UiAsyncResultAdapter(callback));
        } else {
            this.callback = new DialogDismissCallback(callback);
        }


        // The message carries the client config's fileId, while the HTTP fileId parameter below
        // comes from the server config. The random id is what fetchMessage later searches for in
        // the reply body.
        if (withMessageId) {
            this.withMessageId = true;
            request.put("fileId", JbsConfig.getClientConfig().getFileId());
            byte bytes[] = new byte[16];
            random.nextBytes(bytes);
            messageId = encoder.encode(bytes);
            request.put("messageId", messageId);
        }
        Log.logDebug("JbsQueue", "Request:" + request.getCmd());

        HttpHelper.create(JbsConfig.getQueueUrl())
                .setUsePost()
                .addParam("message", request)
                .addParam("fileId", JbsConfig.getServerConfig().getFileId())
                .withCallback(new AsyncResultDelegate<HttpResponse, String>(this.callback) {
                    @Override
                    public void onSuccess(HttpResponse value) {
                        // Once canceled, the reply is dropped and no callback is ever called.
                        if (canceled) {
                            return;
                        }
                        String result = HttpHelper.readResponseBody(value);
                        Log.logDebug("JBS", "send-result:" + result);
                        try {
                            // Expects a comma-separated reply whose second field is a number, e.g.
                            // "ok,1234" gives 1234. A reply with no comma or a non-numeric field
                            // throws and is reported through onError.
                            String uploadTime = result.split(",")[1];
                            sendUploadTime(Long.parseLong(uploadTime));
                        } catch (Exception e) {
                            Log.logErrorWithThrowable("Jbs", "error calling server", e);
                            JbsQueue.this.callback.onError(e);
                        }
                    }
                })
                .execute();
    }

    private void sendUploadTime(long uploadTime) {
        HttpHelper.create(JbsConfig.getPollUrl())
                .setUsePost()
                .addParam("uploadTime", uploadTime)
                .addParam("fileId", JbsConfig.getServerConfig().getFileId())
                .withCallback(new AsyncResultDelegate<HttpResponse, String>(this.callback) {
                    @Override
                    public void onSuccess(HttpResponse value) {
                        // Without a message id the poll reply is the final result; otherwise the
                        // reply is only logged and listening starts.
                        String result = HttpHelper.readResponseBody(value);
                        Log.logInfo("JBS", "callDirty -" + result);
                        if (!withMessageId) {
                            JbsQueue.this.callback.onSuccess(result);
                        } else {
                            listen();
                        }
                    }
                })
                .execute();
    }

    /**
     * Issued without setUsePost, unlike the two earlier calls, and identified only by the client
     * fileId.
     */
    private void listen() {
        HttpHelper.create(JbsConfig.getAltPollUrl())
                .addParam("fileId", JbsConfig.getClientConfig().getFileId())
                .withCallback(new AsyncResultDelegate<HttpResponse, String>(this.callback) {
                    @Override
                    public void onSuccess(HttpResponse value) {
                        if (canceled) {
                            return;
                        }
                        String serverTime = HttpHelper.readResponseBody(value);
                        try {
                            Log.logDebug("JBS", "listen result:" + serverTime);
                            // drop the two leading characters and the trailing one around the timestamp
                            serverTime = serverTime.substring(2, serverTime.length() - 1);
                            long newServerTime = Long.parseLong(serverTime);
                            // Only a strictly greater time triggers a fetch; an equal or smaller
                            // time counts as no news.
                            if (newServerTime > lastServerTime) {
                                lastServerTime = newServerTime;
                                fetchMessage();
                            } else {
                                pollCount++;
                                // The 31st consecutive unchanged reply ends the wait, after 30
                                // retries spaced 1.5 s apart, about 45 s plus request time.
                                if (pollCount > 30) {
                                    callback.onError(new RuntimeException("server timeout"));
                                } else {
                                    // The retry is scheduled on the main looper, so listen()
                                    // starts its next request from the main thread.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        public void run() {
                                            listen();
                                        }
                                    }, 1500);
                                }
                            }
                        } catch (Exception e) {
                            Log.logErrorWithThrowable("JBS", "error", e);
                            callback.onError(e);
                        }
                    }
                })
                .execute();
    }

    private void fetchMessage() {
        HttpHelper.create(JbsConfig.getQueueUrl())
                .addParam("fileId", JbsConfig.getClientConfig().getFileId())
                .withCallback(new AsyncResultDelegate<HttpResponse, String>(this.callback) {
                    @Override
                    public void onSuccess(HttpResponse value) {
                        if (canceled) {
                            return;
                        }
                        // The header is read before the body; the body is still read in the
                        // zero-length case so it can be logged.
                        Header contentLenHeader = value.getFirstHeader("Content-Length");
                        String body = HttpHelper.readResponseBody(value);
                        // An empty queue read is not an error; polling simply resumes, and
                        // pollCount keeps its value.
                        if (contentLenHeader != null && "0".equals(contentLenHeader.getValue())) {
                            Log.logError("JbsQueue", "ZERO size message, continue listening");
                            Log.logError("JbsQueue", "body-" + body);
                            listen();
                        } else if (!body.contains(messageId)) {
                            Log.logError("JbsQueue", "STALE message, dropping: " + body);
                            listen();
                        } else {
                            // Only a "refresh" command treats replies as possibly intermediate;
                            // its body must then parse as JSON with a "cmd" field, or the parse
                            // error ends the request.
                            if ("refresh".equalsIgnoreCase(request.getCmd())) {
                                try {
                                    JSONObject json = new JSONObject(body);
                                    String cmd = json.getString("cmd");
                                    if ("progress".equalsIgnoreCase(cmd)) {
                                        // we should keep listening
                                        pollCount = 0;
                                        // Resetting pollCount means each progress message restarts
                                        // the 30-poll timeout.
                                        dotCount++;
                                        if (progressDialog != null) {
                                            // With dotCount at 3 the formatted text gets "...";
                                            // the dots grow by one per progress message, and the
                                            // dialog update is posted to the main thread.
                                            final String message = context.getString(R.string.still_working, Strings.repeat(".", dotCount));
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.setMessage(message);
                                                }
                                            });
                                        }
                                        listen();
                                    } else {
                                        // Any cmd other than progress is the final answer and is
                                        // returned as the raw body.
                                        callback.onSuccess(body);
                                    }
                                } catch (JSONException e) {
                                    Log.logErrorWithThrowable("JbsQueue", "Unable to parse refresh result", e);
                                    callback.onError(e);
                                }
                            } else {
                                callback.onSuccess(body);
                            }
                        }
                    }
                })
                .execute();
    }


    // Dismisses the progress dialog before passing results on; drops them once canceled.
    private class DialogDismissCallback implements AsyncResult<String> {
        /**
         * The caller's callback, possibly already wrapped in UiAsyncResultAdapter.
         */
        private AsyncResult<String> callback;

        private DialogDismissCallback(AsyncResult<String> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String response) {
            if (shouldDismiss()) {
                this.callback.onSuccess(response);
            }
        }

        @Override
        public void onError(Exception error) {
            if (shouldDismiss()) {
                this.callback.onError(error);
            }
        }

        /**
         * With no dialog, results always pass through, even after cancel. With a dialog, a
         * canceled queue suppresses them; otherwise the dismiss is posted to the main thread and
         * the result passes on at once, so the callback can run before the dialog has closed.
         */
        private boolean shouldDismiss() {
            boolean shouldDismiss = true;
            if (JbsQueue.this.progressDialog != null) {
                if (canceled) {
                    shouldDismiss = false;
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JbsQueue.this.progressDialog.dismiss();
                        }
                    });
                }
            }
            return shouldDismiss;
        }
    }
}
