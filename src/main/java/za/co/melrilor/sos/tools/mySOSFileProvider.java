package za.co.melrilor.sos.tools;

import androidx.core.content.FileProvider;

/**
 * An empty subclass lets the manifest declare this provider under its own class name.
 */
public class mySOSFileProvider extends FileProvider {
    // Doesn't need to override anything
}
