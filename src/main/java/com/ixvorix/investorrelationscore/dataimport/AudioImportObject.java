/*
 * Holds one parsed audio item and copies it into a document object. The identifier is an MD5 hash
 * of the item's title and link, computed on first request and then cached.
 */
package com.ixvorix.investorrelationscore.dataimport;

import android.text.Html;

import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.tools.IRStringUtils;

import java.util.Date;

class AudioImportObject {

    public String title;
    public Date date;
    public String link;

    private String mIdentifier = null;

    public IRDocumentObject createDocumentObject() {

        IRDocumentObject documentObject = new IRDocumentObject();

        documentObject.setTitle(title);
        documentObject.setLink(link);
        documentObject.setDate(date);
        documentObject.setIdentifier(getIdentifier());

        return documentObject;
    }

    /**
     * Hashes the HTML-decoded, trimmed title followed by the trimmed link, so &amp; in a title
     * hashes as a plain ampersand. The first result is kept, so later edits to title or link don't
     * change it. An empty title or link throws instead.
     */
    public String getIdentifier() {
        if (mIdentifier == null) {

            /* compute identifier as MD5 of title and link */
            if (title.length() > 0 && link.length() > 0) {
                //noinspection deprecation
                mIdentifier = IRStringUtils.createMD5FromString(String.format("%s%s", Html.fromHtml(title.trim()), link.trim()));
            } else {
                throw new RuntimeException("title.length or link.length <= 0");
            }
        }
        return mIdentifier;
    }
}
