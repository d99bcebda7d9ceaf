package com.torrenex.util;

import java.util.EnumMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

/**
 * Prevents sending the same type of message more than once within a period.
 */
public class Throttle {

	public enum MessageType {
		DASHBOARD_CUTOFF;
		
		/**
		 * Each message type may be sent at most once per 24 hours.
		 */
		private long hours = 24;
		
		public long getHours() {
			return hours;
		}
	}
	
    @GuardedBy("messageTypeToTime")
    private static final EnumMap<MessageType, Long> messageTypeToTime = new EnumMap<MessageType, Long>(MessageType.class);

	/**
	 * Returns true if the messageType wasn't used for longer than its period in hours.
	 * @param messageType The type of the message.
	 * @return True if the message should actually be sent.
	 */
	public static boolean shouldSend(MessageType messageType) {
		// nanoTime is used so the period is measured independently of wall-clock changes; the
		// difference stays correct across overflow.
		long now = System.nanoTime();
		synchronized (messageTypeToTime) {
			Long l = messageTypeToTime.get(messageType);
			// The first call for a type always sends, and the time is recorded only when sending.
			if (l == null || now - l > TimeUnit.HOURS.toNanos(messageType.getHours())) {
				messageTypeToTime.put(messageType, now);
				return true;
			} else {
				return false;
			}
		}
	}
}
