/*
 * Holds app-wide constants, including the notification channel id that NotificationHelper uses.
 */
package org.tordarex;

/**
 * Global constants
 */
public class Globals {
	public static final boolean SHOW_LOGS = true;
	public static final String NOTIFICATION_CHANNEL_ID = "f7917c84-3274-4960-a9c0-05d2f9bb2cf8";
	
}
