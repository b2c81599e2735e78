/*
 * Extends FileProvider without adding or overriding any behaviour.
 */
package com.dravevia.sharemodle;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
