package app.filebrowser;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the folders under SmartVUS, such as the per-date CSV folders; the images and videos
 * saved beside them are left out.
 */
public class FolderFilter implements FileFilter {
	/**
	 * Only directories pass, so plain files at this level are left out.
	 */
	@Override
	public boolean accept(File pathname) {
		return pathname.isDirectory();
	}
}
