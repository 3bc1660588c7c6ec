package com.solravex.emailcomponents;

import com.solravex.connector.ValidationError;

/**
 * onSent and connect errors arrive on EmailSender's delivery thread.
 */
public interface SendListener {
    public abstract void onSending();
    public abstract void onValidationError(ValidationError error);
    public abstract void onSendError(SendError info, String value);
    public abstract void onSent();
}
