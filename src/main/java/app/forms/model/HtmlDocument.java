/*
 * Holds HTML text in memory, loaded from the app's assets or passed in. It reads meta tags and the
 * title with regular expressions and replaces text in place. parseMetadata gathers the title,
 * content-type icons and location need into a Metadata object, which HtmlForm uses when it loads a
 * form file.
 */
package app.forms.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlDocument {
	
	public String html = null;
	
	public HtmlDocument(String html) {
		this.html = html;
	}
	
	/** Reads a text file from the app's assets. */
	public static HtmlDocument load(Context context, String filePath) throws IOException {
		String html = null;
		AssetManager assets = context.getAssets();
		InputStream fileStream = assets.open(filePath);
		// Lines are joined again with CRLF, so the result ends with "\r\n" whatever line breaks
		// the asset used; an empty asset gives an empty string.
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream, "utf-8"));
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\r\n");
			}
			html = sb.toString();
		} finally {
		    if (reader != null) try {
		        reader.close();
		    } catch (IOException e) {
		        // something went bad, however we can't do anything about it
		    }
		}
		return new HtmlDocument(html);
	}
	
	public String getMeta(String name) {
		// The name goes into the pattern unescaped and is read as regex syntax; the tag must list
		// name before content. The first match wins, and null means no match.
		Pattern rex = Pattern.compile(String.format("<meta.*?name=\"%s\".*?content=\"(.*?)\"", name), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = rex.matcher(html);
		return m.find() ? m.group(1) : null;
	}

	
	/*
	 * Parse
	 */
	
	public class Metadata {
		public String title = null;
		public List<ContentType> icons = new ArrayList<ContentType>();
		public boolean needsLocation = false;
	}
	
	public Metadata parseMetadata() {
		// Get metadata from the HTML head section
		String title = null;
		List<ContentType> icons = new ArrayList<ContentType>();

		// <icons>
		String meta_icons = getMeta("icons");
		if (!TextUtils.isEmpty(meta_icons)) {
			// E.g. "text,location" gives TEXT and LOCATION after uppercasing with the US locale.
			String[] items = meta_icons.split(",");
			for (int i = 0; i < items.length; ++i) {
				icons.add(ContentType.fromString(items[i].toUpperCase(Locale.US)));
			}
		}
		// Location need defaults to whether the icons include LOCATION; an explicit NeedsLocation
		// meta overrides it, and any value other than "true" in any case turns it off.
		boolean needsLocation = icons.contains(ContentType.LOCATION);
		
		// <NeedsLocation>
		String meta_needsLocation = getMeta("NeedsLocation");
		if (meta_needsLocation != null) {
			needsLocation = Boolean.parseBoolean(meta_needsLocation);
		}
		
		// <title>
		Pattern rex = Pattern.compile(String.format("<%s>(.*)</%s>", "title", "title"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = rex.matcher(html);
		title = m.find() ? m.group(1) : null;
		
		Metadata mt = new Metadata();
		mt.title = title;
		mt.icons = icons;
		mt.needsLocation = needsLocation;
		return mt;
	}
	
	
	/*
	 * Manipulate
	 */
	
	public void replaceText(String original, String newText) {
		// Every occurrence is replaced; e.g. "a \nb" becomes "a\r\n      b", so each following
		// line is indented six spaces. A null newText removes the searched text.
		html = html.replace(original, newText != null ? newText.replaceAll("\\s*\\r?\\n", "\r\n      ") : "");
	}
	
	public void replaceList(String original, Iterable<String> newList) {
		List<String> modified = new ArrayList<String>();
		for (String item : newList) {
			modified.add(item != null ? item.replaceAll("\\s*\\r?\\n", "\r\n      ") : "");
		}
		// Null items become empty lines, and an empty list removes the searched text.
		html = html.replace(original, TextUtils.join("\r\n      ", modified));
	}
}
