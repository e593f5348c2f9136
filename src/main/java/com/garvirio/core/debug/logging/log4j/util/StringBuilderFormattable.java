package com.garvirio.core.debug.logging.log4j.util;

/**
 * Provides a hook to directly format to a StringBuilder.
 */
public interface StringBuilderFormattable {

    /**
     * Formats this object directly to the specified StringBuilder.
     *
     * @param buffer the StringBuilder to write into
     */
    void formatTo(final StringBuilder buffer);

}
