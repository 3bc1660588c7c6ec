package com.solravex.emailcomponents;

/**
 * Passed to onSendError together with the offending value or a text.
 */
public enum SendError {
    INVALID_FROM_ADDRESS,
    INVALID_TO_ADDRESS,
    INVALID_CC_ADDRESS,
    INVALID_BCC_ADDRESS,
    INVALID_SUBJECT, CONNECTION_ERROR
}
