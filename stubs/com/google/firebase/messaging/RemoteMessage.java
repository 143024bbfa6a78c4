/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message id, a data map and an optional
 * notification payload, made by the host's side with the plain constructor below.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /** With a null title and body the message has no notification payload, only data. */
    public RemoteMessage(String messageId, Map<String, String> data, String title, String body) {
        this.messageId = messageId;
        this.data = data;
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getMessageId() { return messageId; }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
