/*
 * Maps a call type string to the matching enable flag of a histogram configuration, through one
 * shared instance.
 */
package pb;

import ja.Assert;

import mb.HistogramConfig;

public final class HistogramCallFilter {
    public static final HistogramCallFilter INSTANCE = new HistogramCallFilter();

    public final boolean isCallTypeEnabled(String callType, HistogramConfig configuration) {
        // Matching is exact and case-sensitive, and a null callType throws NullPointerException at
        // the switch.
        switch (callType) {
            case "Cold":
                return configuration.isColdEnabled();
            case "Warm":
                return configuration.isWarmEnabled();
            case "Cool":
                return configuration.isCoolEnabled();
        }
        // Any other type lands here; Assert.fail runs only when Assert reports it is enabled, and
        // false is the fallback result.
        if (Assert.isEnabled()) {
            Assert.fail("Unknown histogram call type: " + callType);
        }
        return false;
    }

    private HistogramCallFilter() {}
}
