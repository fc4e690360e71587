package com.telrelia.readerconfig.utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The file system image of an M200 network module: a plain list of named files, such as
 * /network.txt, /A.bin and /Bcom.bin. The image is the magic "UBFS", the file count, then for
 * each file its name (UTF), its length and its bytes, in order.
 */
public class UbicomFileSystem
{
    private static final int MAGIC = 0x55424653; // "UBFS"

    private List<String> _names = new ArrayList<String>();
    private List<byte[]> _contents = new ArrayList<byte[]>();

    /** An empty file system. */
    public UbicomFileSystem()
    {
    }

    /** Reads the image held in file. */
    public UbicomFileSystem(File file) throws IOException
    {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a reader file system image: " + file);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                _names.add(in.readUTF());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                _contents.add(data);
            }
        } finally {
            in.close();
        }
    }

    public int getFileCount() { return _names.size(); }

    public String getFileName(int i) { return _names.get(i); }

    public byte[] getFileContents(int i) { return _contents.get(i); }

    /** Replaces the file of that name in place, or adds it last. */
    public void addReplaceFile(String name, byte[] contents)
    {
        int i = _names.indexOf(name);
        if (i == -1) {
            _names.add(name);
            _contents.add(contents);
        } else {
            _contents.set(i, contents);
        }
    }

    /** Removes any file of that name and puts the new one at position index of the image. */
    public void addReplaceFile(String name, byte[] contents, int index)
    {
        int i = _names.indexOf(name);
        if (i != -1) {
            _names.remove(i);
            _contents.remove(i);
        }
        _names.add(index, name);
        _contents.add(index, contents);
    }

    public void writeFileSystem(File file) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(MAGIC);
            out.writeInt(_names.size());
            for (int i = 0; i < _names.size(); i++) {
                out.writeUTF(_names.get(i));
                out.writeInt(_contents.get(i).length);
                out.write(_contents.get(i));
            }
        } finally {
            out.close();
        }
    }
}
