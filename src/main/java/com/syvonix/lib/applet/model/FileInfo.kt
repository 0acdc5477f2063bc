/*
 * A file given by a Uri, a path or both. Either may be null.
 */
package com.syvonix.lib.applet.model

import android.net.Uri

class FileInfo(val uri: Uri?, val path: String?)
