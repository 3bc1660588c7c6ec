/*
 * Reasons EmailSender.sendNow stops before building the message, one per required field.
 */
package com.solravex.connector;

public enum ValidationError {
    NO_USER_ID, NO_PASSWORD, NO_SUBJECT, NO_FROM_ADDRESS, NO_RECEPIENT
}
