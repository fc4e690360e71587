package com.telrelia.readerconfig.utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the firmware zip: folder listings, entry sizes and entry contents. */
public class ZipUtilities
{
    /**
     * The names directly inside a folder of the zip ("" for the top), files and folders alike, in
     * the order of the zip; null when the folder is absent.
     */
    public static String[] getDirectoryList(String zipFilename, String directory) throws IOException
    {
        String prefix = (directory.length() == 0 || directory.endsWith("/")) ? directory : directory + "/";
        Set<String> names = new LinkedHashSet<String>();
        ZipFile zip = new ZipFile(zipFilename);
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                String name = e.nextElement().getName();
                if (name.startsWith(prefix) && name.length() > prefix.length()) {
                    String rest = name.substring(prefix.length());
                    int slash = rest.indexOf('/');
                    names.add(slash == -1 ? rest : rest.substring(0, slash));
                }
            }
        } finally {
            zip.close();
        }
        return names.isEmpty() ? null : names.toArray(new String[names.size()]);
    }

    public static long getSize(String zipFilename, String entryName) throws IOException
    {
        ZipFile zip = new ZipFile(zipFilename);
        try {
            return getEntry(zip, entryName).getSize();
        } finally {
            zip.close();
        }
    }

    /** The contents of the entry, read into memory so the zip is closed at once. */
    public static InputStream getInputStream(String zipFilename, String entryName) throws IOException
    {
        ZipFile zip = new ZipFile(zipFilename);
        try {
            return new ByteArrayInputStream(Utilities.readContents(zip.getInputStream(getEntry(zip, entryName))));
        } finally {
            zip.close();
        }
    }

    private static ZipEntry getEntry(ZipFile zip, String entryName) throws IOException
    {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            throw new IOException("No " + entryName + " in " + zip.getName());
        }
        return entry;
    }
}
