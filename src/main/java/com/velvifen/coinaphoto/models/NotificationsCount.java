/*
 * Holds two unread counts read once from a JSON object. The no-argument constructor leaves both at
 * 0, and there are no setters.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import org.json.JSONObject;

public class NotificationsCount {
	
	private int messagesCount;
	private int notificationsCount;
	
	/**
	 * These keys are instance fields, not static, so they are set before any constructor body runs
	 * and the JSON constructor can read them.
	 */
	public final String MESSAGES_COUNT_KEY = "messages_count"; 
	public final String NOTIFICATIONS_COUNT_KEY = "notifications_count"; 
	
	public NotificationsCount() {
		
	}
	
	public NotificationsCount(JSONObject object) {
		messagesCount = Utils.getIntFromJson(object, MESSAGES_COUNT_KEY, 0);
		notificationsCount = Utils.getIntFromJson(object, NOTIFICATIONS_COUNT_KEY, 0);
	}
	
	public int getMessagesCount() {
		return messagesCount;
	}
	
	public int getNotificationsCount() {
		return notificationsCount;
	}
	
}
