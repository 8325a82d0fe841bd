/*
 * Shared keys for a bundle entry and a preference, plus the three places content can come from.
 */
package com.welrovik.ultrapop;

import com.welrovik.ultralabtools.BaseConstants;

public interface Constants extends BaseConstants {
	public static final String BUNDLE_SOURCE_CONTENT = "bundle.source.content";
	public static final String PREFS_APPDK_ID = "prefs.appdk.id";

	public static enum ContentSources {
		CAMERA, GALLERY, PATH,
	}
}
