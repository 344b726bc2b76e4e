/*
 * Gives byte-level access to files in the app's private files directory, plus read-only access to
 * bundled assets. Each public method returns a byte count or 0 on success, or a negative code (-8
 * for a negative offset, -205 for an I/O failure, -212 for a missing file or failed operation),
 * and logs each code through Logs.POS_Log. Assets are read by first copying them into the cache
 * directory and then reading the copy. All paths resolve through the Context given to the
 * constructor.
 */
package br.com.talrezo.files.implementation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import br.com.talrezo.logs.Logs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

@SuppressLint("DefaultLocale")
public class Files {

    private static String TAG = Files.class.getSimpleName();

    private Context context;

    public Files(Context context) {
        this.context = context;
    }

    /**
     * The copy is named after the asset's last path segment, so "dir/a.bin" becomes cache/a.bin,
     * and later calls reuse that copy.
     */
    private File copyFilefromAssetsToInternalStorage(String asset) {
        final byte[] data;
        final File file;

        File cacheDir = context.getCacheDir();
        String fileName = asset.substring(asset.lastIndexOf('/') + 1);
        file = new File(cacheDir, fileName);

        // An existing copy is returned as is, with no check against the asset's current contents.
        if (file.exists() && !file.isDirectory()) {
            Log.d(TAG, "File Exists -> " + fileName);
            return file;
        }

        Log.d(TAG, "Copy File to Cache-> " + fileName);

        try {
            final InputStream istr = context.getAssets().open(asset);
            try (final OutputStream ostr = new FileOutputStream(file)) {
                data = new byte[8192];
                int lidos;
                while ((lidos = istr.read(data)) != -1) {
                    ostr.write(data, 0, lidos);
                }
            } finally {
                istr.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "Error on file copy -> " + e.getMessage());
            // The partial copy is removed so that the next call retries the copy rather than
            // reusing a truncated file; returning null makes fileReadFromAssets answer -212.
            if (!file.isDirectory()) {
                file.delete();
            }
            return null;
        }
        return file;
    }

    private void fechaArquivo(Closeable closeable) throws IOException {
        closeable.close();
    }

    private File obtemStreamArquivo(String file) {
        return context.getFileStreamPath(file);
    }

    /**
     * The mode is "r" or "rw" as RandomAccessFile defines it, and the file is positioned at the
     * offset; the caller must close it.
     */
    private RandomAccessFile openFile(final String nomeArquivo, final String modo, final long posicao) throws IOException {
        RandomAccessFile retorno = new RandomAccessFile(obtemStreamArquivo(nomeArquivo), modo);
        retorno.seek(posicao);
        return retorno;
    }

    public int fileDel(String FileName) {
        try {
            context.deleteFile(FileName);
            return 0;
        } catch (Exception ex) {
            Logs.POS_Log("fileDel erro: -212");
            return -212;
        }
    }

    public int fileReadEx(String FileName, long ulOffset, int uiLength, byte[] psBuffer) {
        if (ulOffset < 0) {
            Logs.POS_Log("fileReadEx erro: -8");
            return -8;
        }
        // The offset must lie inside the file. For a 100-byte file, offset 100 gives -212, while
        // offset 90 with length 20 reads only 10 bytes. A missing file has length 0 and also gives
        // -212.
        if ((fileSize(FileName) <= 0) || (ulOffset >= fileSize(FileName))) {
            Logs.POS_Log("fileReadEx erro: -212");
            return -212;
        } else {
            try (RandomAccessFile arquivo = openFile(FileName, "r", ulOffset);) {
                return arquivo.read(psBuffer, 0, uiLength);
            } catch (IOException e) {
                e.printStackTrace();
                Logs.POS_Log("fileReadEx erro: -205");
                return -205;
            }
        }
    }

    public int fileReadFromAssets(String filename, long offset, int length, byte[] buffer) {
        File file = copyFilefromAssetsToInternalStorage(filename);

        if (file == null) {
            Logs.POS_Log("fileReadFromAssets erro: -212");
            return -212;
        }

        // The offset is not range-checked here, so seeking past the end makes read return -1.
        try (RandomAccessFile arquivo = new RandomAccessFile(file, "r")) {
            arquivo.seek(offset);
            return arquivo.read(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
            Logs.POS_Log("fileReadFromAssets erro: -205");
            return -205;
        }
    }

    public long fileSize(String FileName) {
        try {
            File file = obtemStreamArquivo(FileName);
            // A missing file is not an error here, because File.length reports 0 for it.
            if (file == null) {
                return 0;
            }
            return file.getAbsoluteFile().length();
        } catch (Throwable e) {
            Logs.POS_Log("fileSize erro: -212");
            return -212;
        }
    }

    public int fileSizeFromAssets(String filename) {
        try {
            InputStream inputStream = context.getAssets().open(filename);

            try {
                // The size is taken from available() on the freshly opened asset stream.
                return inputStream.available();
            } finally {
                inputStream.close();
            }

        } catch (IOException e) {
            Log.d(TAG, "Error on fileSizeFromAssets", e);
            Logs.POS_Log("fileSizeFromAssets erro: -212");
            return -212;
        }
    }

    public int fileWriteEx(String FileName, long ulOffset, int uiLength, byte[] psBuffer) {
        if (ulOffset < 0) {
            Logs.POS_Log("fileWriteEx erro: -8");
            return -8;
        }
        // Mode "rw" creates the file if it is absent, and writing past the current end extends it.
        try (RandomAccessFile arquivo = openFile(FileName, "rw", ulOffset)) {
            arquivo.write(psBuffer, 0, uiLength);
        } catch (IOException e) {
            e.printStackTrace();
            Logs.POS_Log("fileWriteEx erro: -205");
            return -205;
        }
        return 0;
    }
}
