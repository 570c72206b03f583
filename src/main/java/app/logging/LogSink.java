package app.logging;

/**
 * One link of the logging chain: AppLog hands every message to a sink, which may pass it on.
 */
public interface LogSink {
    void write(int logLevel, String tag, String message, Throwable throwable);
}
