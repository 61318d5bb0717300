/*
 * Writes text into a workspace file, encoding it in the charset Eclipse reports for that file. An
 * existing file has its contents replaced; otherwise every missing ancestor folder is created
 * first, then the file.
 */
package com.bea.workshop.common.util.fileio;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

/**
 * Helpers for files of the Eclipse workspace.
 */
public final class EclipseFileUtil {

    /**
     * Writes the text to the workspace file in the file's charset, creating the file and its
     * missing parent folders, or replacing its contents when it exists.
     */
    public static void writeFile(IFile file, String text) throws CoreException {
        // When the file sets no charset, getCharset falls back to its container's or the workspace
        // default, so even a new file gets an encoding.
        InputStream in = new ByteArrayInputStream(text.getBytes(Charset.forName(file.getCharset())));
        if (file.exists()) {
            // With force true, the write goes ahead even if the file is out of sync with disk;
            // with keepHistory true, the old contents are kept in local history.
            file.setContents(in, true, true, null);
        } else {
            createFolders(file.getParent());
            file.create(in, true, null);
        }
    }

    private static void createFolders(IContainer container) throws CoreException {
        // Recursion stops at an existing container or at a project or root, which are never
        // created here, so a missing project still makes file.create fail.
        if (!container.exists() && container instanceof IFolder) {
            // Parents are created first, so each folder's create finds its parent present.
            createFolders(container.getParent());
            ((IFolder)container).create(true, true, null);
        }
    }
}
