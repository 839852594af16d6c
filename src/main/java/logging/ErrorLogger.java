package logging;

/**
 * Logging for exceptions and messages.
 */
public interface ErrorLogger {
    void logException(Throwable throwable);
    /**
     * The target says whether the message is meant for the app or the developer.
     */
    void logMessage(String message, ReportTarget target);
}
