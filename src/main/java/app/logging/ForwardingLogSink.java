package app.logging;

public class ForwardingLogSink implements LogSink {
    LogSink next;

    // Forwards only the message text, without level, tag or throwable
    @Override
    public void write(int logLevel, String tag, String message, Throwable throwable) {
        // Nothing is forwarded while next is null.
        if (next != null)
            getNext().write(-1, null, message, null);
    }

    public LogSink getNext() {
        return next;
    }
}
