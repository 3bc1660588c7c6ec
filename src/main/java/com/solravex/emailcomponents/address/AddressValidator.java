/*
 * Plugs into an auto-complete field's validation: isValid decides whether an entry stays, and
 * fixText supplies its replacement, which is always empty.
 */
package com.solravex.emailcomponents.address;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;

/**
 * Checks each entry of an address field when it loses focus: an entry is valid when it holds one
 * e-mail address; an invalid one is dropped.
 */
public class AddressValidator implements AutoCompleteTextView.Validator {

	@Override
	public boolean isValid(CharSequence text) {
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
		return tokens.length == 1 && Patterns.EMAIL_ADDRESS.matcher(tokens[0].getAddress()).matches();
	}

	@Override
	public CharSequence fixText(CharSequence invalidText) {
		return "";
	}
}
