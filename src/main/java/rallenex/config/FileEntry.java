/*
 * describes a shared file for an HTML listing: its escaped name, its size text formatted on first
 * request, and dirPath, the folder shown for it relative to the configured directories. When
 * loaded is false, only file, hashText and content are set. compareTo orders entries by the static
 * sortOrder, which all entries share.
 */
package rallenex.config;

import java.io.File;

public final class FileEntry implements Comparable {
    public static int sortOrder = 100;
    public String hashText;
    public File file;
    private long size;
    public String htmlName;
    public String dirPath;
    private String sizeText = null;
    public ByteKey content;

    public FileEntry(File file, String hashText, String[] dirs, boolean keepPath, boolean flatten, ByteKey content, boolean loaded) {
        this.file = file;
        this.hashText = hashText;
        this.content = content;
        if (loaded) {
            this.size = file.length();
            this.htmlName = escapeHtml(file.getName());
            // dirs are matched against the parent folder as an absolute path with forward slashes
            // and a trailing '/', so entries in dirs need that same form to match
            if (keepPath || flatten) {
                String path = new StringBuilder(String.valueOf(file.getParentFile().getAbsolutePath().replace("\\", "/"))).append("/").toString();
                // length of the shortest configured directory that prefixes this file's folder
                int index = Integer.MAX_VALUE;
                for (int k2 = 0; k2 < dirs.length; k2++) {
                    int length = dirs[k2].length();
                    if (length < index && length <= path.length() && path.substring(0, length).equals(dirs[k2])) {
                        index = length;
                    }
                }
                // a folder under none of the dirs shows no path
                if (index == Integer.MAX_VALUE) {
                    this.dirPath = "";
                    return;
                }
                // e.g. with dirs {"/data/share/"} and file /data/share/music/a.mp3, index is 12
                // and keepPath gives "music/"
                String stripped = "";
                if (keepPath) {
                    stripped = path.substring(index);
                }
                // flatten puts the matched dir's last folder name in front: "//data/share/" loses
                // its trailing slashes and keeps "share", giving "share/music/" with keepPath and
                // "share/" without it
                if (flatten) {
                    this.dirPath = new StringBuilder("/").append(path.substring(0, index)).toString();
                    while (this.dirPath.endsWith("/")) {
                        this.dirPath = this.dirPath.substring(0, this.dirPath.length() - 1);
                    }
                    this.dirPath = new StringBuilder(String.valueOf(this.dirPath.substring(this.dirPath.lastIndexOf("/") + 1))).append("/").append(stripped).toString();
                } else {
                    this.dirPath = stripped;
                }
                // a non-empty path is trimmed, escaped and made to end in '/'
                if (this.dirPath.length() > 0) {
                    this.dirPath = escapeHtml(this.dirPath.trim());
                    if (!this.dirPath.endsWith("/")) {
                        this.dirPath = new StringBuilder(String.valueOf(this.dirPath)).append("/").toString();
                        return;
                    }
                    return;
                }
                return;
            }
            this.dirPath = "";
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public final String getSizeText() {
        if (this.sizeText == null) {
            this.sizeText = MirrorState.formatSize(this.size);
        }
        return this.sizeText;
    }

    @Override
    public final int compareTo(Object o) {
        FileEntry other = (FileEntry) o;
        // sortOrder 100 and 300 make every pair compare equal; any other value puts larger files
        // first
        if (sortOrder == 100) {
            return 0;
        }
        if (sortOrder == 300) {
            return 0;
        }
        if (other.size == this.size) {
            return 0;
        }
        if (other.size < this.size) {
            return -1;
        }
        return 1;
    }
}
