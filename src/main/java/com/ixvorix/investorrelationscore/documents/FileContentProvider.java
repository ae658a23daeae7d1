/*
 * Serves files from one directory, read from a string resource when the provider is created, to
 * other apps as read-only PDF content. openFile resolves a URI's last path segment inside that
 * directory, while query answers metadata requests with a one-row cursor built from the same
 * segment. Insert, update and delete are unsupported and throw.
 */
package com.ixvorix.investorrelationscore.documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.ixvorix.investorrelationscore.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This would be the {@link ContentProvider} which will deliver the PDF-File to the
 * PDFviewer.
 */
public class FileContentProvider extends ContentProvider {
	
	private static final String DEBUG_TAG = FileContentProvider.class.getSimpleName();
	
	private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
	
	/**
	 * Set in onCreate, so openFile depends on onCreate having run first; openFile compares it as a
	 * plain string against canonical paths.
	 */
	private String DIR;
	
	@Override
	public boolean onCreate() {
		DIR = getContext().getString(R.string.canonical_path);
		return true;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
	
	@Override
	public String getType(Uri uri) {
		// Every URI gets this type, whatever its file extension.
		return "application/pdf";
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File f;
		f = new File(DIR, uri.getLastPathSegment());
		try {
			// The resolved canonical path must stay under DIR (not merely share its prefix, as
			// a sibling "files_x" would), otherwise the request is rejected with
			// IllegalArgumentException.
			if (!f.getCanonicalPath().startsWith(DIR + File.separator)) {
				throw new IllegalArgumentException();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The file is opened read-only, matching the unsupported write operations.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null projection asks for both the display name and the size.
		if (projection == null) {
			projection = COLUMNS;
		}
		// Build the contents of the emulated cursor.
		int i = 0;
		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		// Unknown column names are skipped, and i counts only the kept ones. For projection
		// {"_data", DISPLAY_NAME}, i ends at 1 and the trimmed cursor holds just the display name.
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[i] = OpenableColumns.DISPLAY_NAME;
				values[i++] = uri.getLastPathSegment();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[i] = OpenableColumns.SIZE;
				// The size is reported as -1 instead of the file's length.
				values[i++] = -1L;
			}
		}
		cols = copyOf(cols, i);
		values = copyOf(values, i);
		final MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(values);
		return cursor;
	}
	
	// Returns the first newLength elements of original
	private static String[] copyOf(String[] original, int newLength) {
		final String[] result = new String[newLength];
		System.arraycopy(original, 0, result, 0, newLength);
		return result;
	}
	
	// Returns the first newLength elements of original
	private static Object[] copyOf(Object[] original, int newLength) {
		final Object[] result = new Object[newLength];
		System.arraycopy(original, 0, result, 0, newLength);
		return result;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
	
}
