package com.solravex.text;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class TextHighlighter {

	/**
	 * Gives every non-overlapping occurrence of key a yellow background.
	 */
	private static void highlightBackground(Spannable spannableString,
			String text, String key) {
		// an empty key would match at the same index forever
		if (key.length() == 0)
			return;

		int indexOfKey = text.indexOf(key, 0);
		while (indexOfKey >= 0 && indexOfKey < text.length()) {

			// create a new span to be added to the textview
			// create a span that will highlight the text
			BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
					Color.YELLOW);
			spannableString.setSpan(backgroundColorSpan, indexOfKey,
					indexOfKey + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Resuming after the match skips overlaps: "aa" in "aaa" is marked only at index 0.
			indexOfKey = text.indexOf(key, indexOfKey + key.length());
		}
	}

	/**
	 * Keywords are lowercased and searched in the lowercased text, and spans land at the same
	 * indices in the original. Splitting on single spaces can yield empty keywords, which the helper skips.
	 */
	public static void setHighlightedText(TextView tv, String text,
			String textToHighlight) {
		String lowerText = text.toLowerCase();
		if (textToHighlight.length() > 0) {
			SpannableString spannableString = new SpannableString(text);
			String[] keywords = textToHighlight.toLowerCase().split(" ");
			for (int i = 0; i < keywords.length; i++)
				highlightForeground(spannableString, lowerText, keywords[i]);
			tv.setText(spannableString);
		} else {
			tv.setText(text);
		}
	}

	/**
	 * True when every space-separated word of str matches some token of text. An empty str yields
	 * one empty word, which any token contains.
	 */
	public static boolean containsAllWords(String text, String str) {
		String[] candidates = str.split(" ");
		for (int i = 0; i < candidates.length; i++) {
			if (!matchesWordPrefix(text, candidates[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same search as highlightBackground, but colours the matched characters blue.
	 */
	private static void highlightForeground(Spannable spannableString,
			String text, String key) {
		// an empty key would match at the same index forever
		if (key.length() == 0)
			return;
		// use indexOf to get the index of the item to be found, if it exists
		int indexOfKey = text.indexOf(key, 0);
		while (indexOfKey >= 0 && indexOfKey < text.length()) {
			// create a span that will highlight the text
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
					Color.BLUE);
			spannableString.setSpan(foregroundColorSpan, indexOfKey,
					indexOfKey + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			indexOfKey = text.indexOf(key, indexOfKey + key.length());
		}
	}

	/**
	 * Same lowercased search as setHighlightedText, but with yellow backgrounds.
	 */
	public static void setBackgroundHighlightedText(TextView tv, String text,
			String textToHighlight) {
		String lowerText = text.toLowerCase();
		if (textToHighlight.length() > 0) {
			SpannableString spannableString = new SpannableString(text);
			String[] keywords = textToHighlight.toLowerCase().split(" ");
			for (int i = 0; i < keywords.length; i++)
				highlightBackground(spannableString, lowerText, keywords[i]);
			tv.setText(spannableString);
		} else {
			tv.setText(text);
		}
	}

	/**
	 * A token matches if it contains key case-sensitively, or starts with key ignoring case.
	 * Tokens shorter than key are skipped, which keeps substring in range.
	 */
	private static boolean matchesWordPrefix(String text, String key) {
		String[] tokens = text.split(" ");
		int keylen = key.length();
		for (int i = 0; i < tokens.length; i++) {
			String stok = tokens[i];
			if (keylen > stok.length())
				continue;
			
			// Check if the token contains the key
			if (stok.contains(key))
				return true;
			
			// Check if the token prefix matches the key, ignoring case
			if (stok.substring(0, keylen).compareToIgnoreCase(key) == 0)
				return true;
		}
		return false;
	}
}
