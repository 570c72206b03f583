package app.logging;

import android.util.Log;

public class AndroidLogSink implements LogSink {
    private LogSink next;

    @Override
    public void write(int logLevel, String tag, String message, Throwable throwable) {
        // Log.println is given an empty string when the message is null.
        String safeMessage = (message == null) ? "" : message;
        // The next sink gets the stack trace appended to the message.
        String newMessage = (throwable == null) ? message : message + "\n" + Log.getStackTraceString(throwable);
        Log.println(logLevel, tag, safeMessage);
        if (next != null)
            next.write(logLevel, tag, newMessage, throwable);
    }

    public void setNext(LogSink next) {
        this.next = next;
    }
}
