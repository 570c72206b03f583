package app.logging;

import android.util.Log;

public class AndroidLogSink implements LogSink {
    private LogSink next;

    @Override
    public void write(int logLevel, String tag, String message, Throwable throwable) {
        // The stack trace is appended to the message, for the system log and the next sink.
        String newMessage = (throwable == null) ? message : message + "\n" + Log.getStackTraceString(throwable);
        // Log.println is given an empty string when the message is null.
        String safeMessage = (newMessage == null) ? "" : newMessage;
        Log.println(logLevel, tag, safeMessage);
        if (next != null)
            next.write(logLevel, tag, newMessage, throwable);
    }

    public void setNext(LogSink next) {
        this.next = next;
    }
}
