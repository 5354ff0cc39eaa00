package org.tordarex;

/**
 * Defines Azan alarm mode
 */
enum AlarmMode
{
    /**
     * Only FULL lets AlarmReceiver start Azan playback; SILENT and NOTIFY_ONLY both show the muted
     * icon.
     */
    FULL,
    SILENT,
    NOTIFY_ONLY,
    UNKNOWN
}
