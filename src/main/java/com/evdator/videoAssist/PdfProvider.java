/*
 * Subclasses androidx FileProvider unchanged, adding only a public AUTHORITY constant.
 */
package com.evdator.videoAssist;

import androidx.core.content.FileProvider;

public class PdfProvider extends FileProvider {
    public static final String AUTHORITY = "com.evdator.videoAssist";
}
