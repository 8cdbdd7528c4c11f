/*
 * Accepts readable, writable directories that have at least one entry, and readable, writable
 * files whose name ends in ".csv" in any letter case; everything else, including paths that do not
 * exist, is rejected.
 */
package app.filebrowser;

import java.io.File;
import java.io.FileFilter;

public class CsvFileFilter implements FileFilter {
	@Override
	public boolean accept(File pathname) {
		if (pathname.exists()) {
			if (pathname.isDirectory() && pathname.canRead()
					&& pathname.canWrite()) {
				// accessible directories are listed only when they are not empty
				File[] filelist = pathname.listFiles();
				return filelist.length > 0;
			} else if (pathname.isFile() && pathname.canRead()
                    && pathname.canWrite() && pathname.getName().toLowerCase().endsWith(".csv") ) {
				return true;
			}
		}
		return false;
	}
}
