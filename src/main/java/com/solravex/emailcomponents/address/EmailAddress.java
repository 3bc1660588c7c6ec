/*
 * Turns the text of an address field into address values: parse tokenizes the text and keeps only
 * each token's bare address, without its name or comment.
 */
package com.solravex.emailcomponents.address;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an address list as typed into the To, Cc and Bcc fields ("Name <a@b.c>, d@e.f").
 */
public class EmailAddress {

	private final String address;

	/**
	 * Private, so instances come only from parse and always hold a non-empty address.
	 */
	private EmailAddress(String address) {
		this.address = address;
	}

	/**
	 * Splits an RFC 822 address list; entries without an address are left out.
	 */
	public static EmailAddress[] parse(String text) {
		List<EmailAddress> addresses = new ArrayList<EmailAddress>();
		for (Rfc822Token token : Rfc822Tokenizer.tokenize(text)) {
			// Tokens whose address part is null or empty are dropped instead of producing empty
			// entries.
			if (!TextUtils.isEmpty(token.getAddress()))
				addresses.add(new EmailAddress(token.getAddress()));
		}
		return addresses.toArray(new EmailAddress[addresses.size()]);
	}

	public String getAddress() {
		return address;
	}
}
