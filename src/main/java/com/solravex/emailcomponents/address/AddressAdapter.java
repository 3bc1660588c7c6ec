/*
 * Feeds an auto-complete address field with the contacts' e-mail rows. As the user types,
 * runQueryOnBackgroundThread filters the e-mail data by the typed text. bindView shows each row,
 * and convertToString turns a picked row into the field's text. The column indexes in
 * convertToString follow PROJECTION, so the two must change together.
 */
package com.solravex.emailcomponents.address;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Suggests the contacts' e-mail addresses matching what is typed into an address field (needs
 * READ_CONTACTS; without it nothing is suggested).
 */
public class AddressAdapter extends ResourceCursorAdapter {

	/**
	 * Column order matters: convertToString reads index 1 as the display name and index 2 as the
	 * address. _ID is included because a CursorAdapter needs an _id column.
	 */
	private static final String[] PROJECTION = { Email._ID, Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS };

	private final ContentResolver resolver;

	public AddressAdapter(Context context) {
		// Starts with no cursor, so rows appear only after filtering has run a query.
		super(context, android.R.layout.simple_dropdown_item_1line, null, 0);
		resolver = context.getContentResolver();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(convertToString(cursor));
	}

	/**
	 * The text put into the field for a picked suggestion: "Name" <address>.
	 */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		return new Rfc822Token(cursor.getString(1), cursor.getString(2), null).toString();
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// An empty constraint gives no cursor, so nothing is listed before the user starts typing.
		if (TextUtils.isEmpty(constraint))
			return null;
		Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
		try {
			return resolver.query(uri, PROJECTION, null, null, Email.DISPLAY_NAME_PRIMARY);
		} catch (SecurityException e) {
			return null;
		}
	}
}
