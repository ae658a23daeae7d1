package com.ixvorix.investorrelationscore.dataimport;

import android.text.Html;

import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.tools.IRStringUtils;

import java.util.Date;

/**
 * All fields must be set before getIdentifier or createDocumentObject is called.
 */
public class VideoImportObject {
    public String title;
    public String link;
    public String imageLink;
    public Date date;

    private String mIdentifier = null;

    public IRDocumentObject createDocumentObject() {
        IRDocumentObject docObj = new IRDocumentObject();

        docObj.setTitle(title);
        docObj.setLink(link);
        docObj.setImageLink(imageLink);
        docObj.setDate(date);
        docObj.setIdentifier(getIdentifier());

        return docObj;
    }

    /**
     * Computed once and cached, so later field changes do not alter it. Title " A &amp; B " with
     * link "v1" hashes "A & Bv1". An empty title or link throws.
     */
    public String getIdentifier() {
        // Lazy Identifier (Call after initialization)
        if (mIdentifier == null) {
            if (title.length() > 0 && link.length() > 0) {
                String stringToHash = String.format("%s%s", Html.fromHtml(title.trim()), link.trim());
                mIdentifier = IRStringUtils.createMD5FromString(stringToHash);
            }
            else {
                throw new RuntimeException("title.length or link.length <= 0");
            }
        }
        return mIdentifier;
    }
}
