/*
 * Lists the five document kinds, each with an integer ID and a short text key, and converts either
 * form back to a constant.
 */
package com.ixvorix.investorrelationscore.documents;

public enum IRDocumentType {
    IRDocPDF(0),
    IRDocSheet(1),
    IRDocHtml(2),
    IRDocVideo(3),
    IRDocAudio(4);
    
    private int mId;
    
    IRDocumentType(int id) {
        this.mId = id;
    }
    
    public int getID() {
        return this.mId;
    }
    
    /**
     * Mirrors the IDs given to the constructor. Any other value, such as 5 or -1, yields null
     * rather than throwing.
     */
    public static IRDocumentType fromInteger(int id) {
        switch (id) {
            case 0:
                return IRDocPDF;
            case 1:
                return IRDocSheet;
            case 2:
                return IRDocHtml;
            case 3:
                return IRDocVideo;
            case 4:
                return IRDocAudio;
        }
        return null;
    }
    
    /**
     * Matching is exact and case-sensitive, so "PDF" yields null, as does any unlisted key. A null
     * key throws NullPointerException from the string switch.
     */
    public static IRDocumentType fromString(String key) {
        switch (key) {
            case "pdf":
                return IRDocPDF;
            case "xls":
                return IRDocSheet;
            case "news":
                return IRDocHtml;
            case "mp4":
                return IRDocVideo;
            case "mp3":
                return IRDocAudio;
        }
        return null;
    }
    
    @Override
    public String toString() {
        // Every constant has a case, so the empty initial value is never returned and the result
        // equals name().
        String string = "";
        switch (this) {
            case IRDocPDF:
                string = "IRDocPDF";
                break;
            case IRDocSheet:
                string =  "IRDocSheet";
                break;
            case IRDocHtml:
                string =  "IRDocHtml";
                break;
            case IRDocVideo:
                string =  "IRDocVideo";
                break;
            case IRDocAudio:
                string = "IRDocAudio";
                break;
        }
        return string;
    }
}
