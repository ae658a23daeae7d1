/*
 * Resolves the app's remote URLs from string resources once, at construction, choosing German or
 * English variants by the given language.
 */
package com.ixvorix.investorrelationscore.documents;

import android.content.Context;

import com.ixvorix.investorrelationscore.R;

public class URLHolder {
	
	public final String videoMediaURL;
	public final String baseURL;
	public final String categoryDataURL;
	public final String documentDataURL;
	public final String newsURL;
	public final String disclaimerURL;
	
	//TODO add docs
	public URLHolder(final String language, final Context ctx) {
		this.videoMediaURL = ctx.getString(R.string.video_playlist_url);
		this.baseURL = ctx.getString(R.string.allianz_base_url);

		// Only the exact string "de" selects German. "DE", "de-AT" or any other value falls to
		// English, and a null language throws NullPointerException.
		if (language.equals("de")) {
			this.categoryDataURL = ctx.getString(R.string.allianz_media_structure_url_de);
			this.documentDataURL = ctx.getString(R.string.allianz_media_source_url_de);
			// Unlike the other URLs, the news URL is built by appending a language-specific
			// extension to baseURL.
			this.newsURL = this.baseURL + ctx.getString(R.string.news_url_extension_de);
			this.disclaimerURL = ctx.getString(R.string.allianz_disclaimer_url_de);
		} else {
			this.categoryDataURL = ctx.getString(R.string.allianz_media_structure_url_en);
			this.documentDataURL = ctx.getString(R.string.allianz_media_source_url_en);
			this.newsURL = this.baseURL + ctx.getString(R.string.news_url_extension_en);
			this.disclaimerURL = ctx.getString(R.string.allianz_disclaimer_url_en);
		}
	}
}
