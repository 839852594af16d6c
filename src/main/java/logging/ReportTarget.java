/*
 * Names the targets a message can be reported to, each with a fixed label string returned by
 * getLabel.
 */
package logging;

/**
 * Reporting target of a message.
 */
public enum ReportTarget {
    UNKNOWN(""),
    APP("app"),
    DEVELOPER("developer");

    private final String label;
    ReportTarget(String label) { this.label = label; }
    public final String getLabel() { return label; }
}
