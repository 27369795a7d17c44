package util;

/**
 * The clock of the visibility tracker
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long nanoTime() {
        return System.nanoTime();
    }
}
