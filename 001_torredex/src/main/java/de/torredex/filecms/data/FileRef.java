package de.torredex.filecms.data;

/**
 * Verweis auf eine Datei oder einen Ordner der Datenablage.
 */
public class FileRef {
    private final String absolutePath;
    private final boolean directory;

    public FileRef(String absolutePath, boolean directory) {
        this.absolutePath = absolutePath;
        this.directory = directory;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}
