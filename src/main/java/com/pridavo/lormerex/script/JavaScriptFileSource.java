/*
 * Wraps a file on disk as a JavaScript source: the name is fixed from the file name at
 * construction, while the text is read again on each getScript() call.
 */
package com.pridavo.lormerex.script;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * A script file. Its name is the file name without the extension.
 */
public class JavaScriptFileSource extends JavaScriptSource {
    private final File file;

    public JavaScriptFileSource(File file) {
        super(nameOf(file));
        this.file = file;
    }

    public JavaScriptFileSource(String path) {
        this(new File(path));
    }

    private static String nameOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 (".env") or no dot keeps the whole name; "a.b.js" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getScript() {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
