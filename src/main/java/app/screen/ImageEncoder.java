/*
 * Turns an image file on disk into a data URI string of the form
 * data:image/<type>;base64,<payload>. The file extension picks an ImageFormat. The file is then
 * decoded to a Bitmap and re-compressed at quality 100 in that format's compress format; when
 * decoding fails, its raw bytes are encoded as they are. ImageFormat ties each extension to a MIME
 * subtype and a compress format, with PNG used wherever no compress format is set. A null or empty
 * path, a missing file or an exception yields null.
 */
package app.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ImageEncoder {

    /**
     * Returns the text after the last dot, or an empty string when there is no dot, when the dot
     * is the first character (as in ".png") or when it is the last character.
     */
    private static String extensionOf(String path) {
        int dot = path.lastIndexOf('.');
        return (dot > 0 && dot < path.length() - 1) ? path.substring(dot + 1) : "";
    }

    public static ImageFormat detectFormat(String imgPath) {
        if (imgPath == null || imgPath.isEmpty()) return ImageFormat.UNKNOWN;
        // Matching ignores case: "photo.JPG" gives "jpg" and so JPEG, while an unmatched or empty
        // extension gives UNKNOWN.
        String ext = extensionOf(imgPath).toLowerCase();

        switch (ext) {
            case "jpg":
            case "jpeg":
                return ImageFormat.JPEG;
            case "png":
                return ImageFormat.PNG;
            case "webp":
                return ImageFormat.WEBP;
            case "bmp":
                return ImageFormat.BMP;
            case "gif":
                return ImageFormat.GIF;
            default:
                return ImageFormat.UNKNOWN;
        }
    }

    
    public static String encodeImage(String imgPath) {
        if (imgPath == null || imgPath.isEmpty()) {
            return null;
        }
        
        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return null;
        }
        
        try {
            ImageFormat format = detectFormat(imgPath);
            
            
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            // A null bitmap means the platform could not decode the file, so its bytes are sent
            // unchanged under the extension's subtype.
            if (bitmap == null) {
                return encodeFile(imgFile, format);
            }
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            Bitmap.CompressFormat compressFormat = format.getCompressFormat();

            bitmap.compress(compressFormat, 100, baos);
            byte[] imageBytes = baos.toByteArray();

            bitmap.recycle();
            
            String base64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

            // BMP, GIF and UNKNOWN all compress to PNG, so the subtype is forced to png to match
            // the bytes; for example photo.bmp yields data:image/png.
            return "data:image/" + (compressFormat == Bitmap.CompressFormat.PNG ? "png" : format.getExtension()) + ";base64," + base64;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encodeFile(File imgFile, ImageFormat format) {
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            // The buffer is sized to the file length so that the payload is the file's own bytes.
            byte[] imageBytes = new byte[(int) imgFile.length()];
            fis.read(imageBytes);
            String base64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            return "data:image/" + format.getExtension() + ";base64," + base64;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public enum ImageFormat {
        JPEG("jpeg", Bitmap.CompressFormat.JPEG),
        PNG("png", Bitmap.CompressFormat.PNG),
        WEBP("webp", Bitmap.CompressFormat.WEBP),
        BMP("bmp", null),
        GIF("gif", null),
        UNKNOWN("png", Bitmap.CompressFormat.PNG);

        private final String extension;
        private final Bitmap.CompressFormat compressFormat;

        ImageFormat(String extension, Bitmap.CompressFormat compressFormat) {
            this.extension = extension;
            this.compressFormat = compressFormat;
        }

        public String getExtension() { return extension; }
        public Bitmap.CompressFormat getCompressFormat() {
            if (compressFormat == null) {
                return Bitmap.CompressFormat.PNG;
            }
            return compressFormat;
        }
    }
}
