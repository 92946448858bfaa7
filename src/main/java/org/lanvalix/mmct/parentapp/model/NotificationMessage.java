/*
 * Nine enum constants; each name() gives its lowercase underscored identifier.
 */
package org.lanvalix.mmct.parentapp.model;

public enum NotificationMessage {
	user_login,
	notice_id,
	notice_typeid,
	student_id,
	notice_title,
	notice_content,
	no_of_pending,
	service_name,
	type
}
