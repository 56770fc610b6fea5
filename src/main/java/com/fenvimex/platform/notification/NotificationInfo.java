/*
 * One row read by findFirst: row id, message text, due time in milliseconds.
 */
package com.fenvimex.platform.notification;

class NotificationInfo {
	int id;
	String message;
	long when; 
}
