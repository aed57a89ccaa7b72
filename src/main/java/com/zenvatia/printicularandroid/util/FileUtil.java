/*
 * Provides static helpers for app-private storage: a subfolder of the internal files directory for
 * JPEG files, recursive deletion, MD5 hex digests, Java serialization of objects to and from
 * private files, and copying content-URI data into the cache directory. writeObjectToFile writes
 * on AsyncTask's background executor, while readObjectFromFile reads on the caller's thread. Both
 * of them and clearFile name files in the same Context private-file space. writeUriToFile copies
 * the content twice: first into a temp file so it can be hashed, then into a cache file named
 * after that hash, reusing an existing copy when one is found.
 */
package com.zenvatia.printicularandroid.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zenvatia.printicularandroid.PrinticularApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FileUtil
{

    public static final String STORE_FOLDER_NAME = "com.galvaren.photoprintsplus";


    /**
     * Creates the subfolder and any missing parents on first use. Returns null when mkdirs fails,
     * so callers must cope with a null folder.
     */
    public static File getAppInternalFolder(Context context)
    {
        File appFolder = new File(context.getFilesDir(), STORE_FOLDER_NAME);
        if (!appFolder.exists())
        {
            if (!appFolder.mkdirs())
            {
                return null;
            }
        }
        return appFolder;
    }

    /**
     * Only builds the File path; nothing is created on disk. A null filename is replaced by a
     * generated TEMP_ name.
     */
    public static File getInternalJpegFile(Context context, String filename)
    {
        if (filename == null)
        {
            filename = getDefaultJpegFileName();
        }
        return new File(getAppInternalFolder(context), filename);
    }

    /**
     * Produces names of the form TEMP_yyyyMMddHHmmss_N.jpg, using the local time and a random N
     * from 0 to 99998.
     */
    private static String getDefaultJpegFileName()
    {
        String filename = "TEMP_";
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String randomNumber = new Random().nextInt(99999) + "";
        filename += timeStamp + "_" + randomNumber + ".jpg";
        return filename;
    }


    /**
     * Recurses depth-first so that children are removed before their directory, because
     * File.delete only removes empty directories. The results of delete are ignored.
     */
    public static void deleteFilesRecursive(File file)
    {
        if (file.isDirectory())
        {
            for (File f : file.listFiles())
            {
                deleteFilesRecursive(f);
            }
        }

        file.delete();
    }

    // Returns the MD5 hash of the file as a hexadecimal string.
    public static String getMD5Hash(File file) throws IOException, NoSuchAlgorithmException
    {
        // Reads the whole file into memory before hashing it.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(FileUtils.readFileToByteArray(file));
        //converting byte array to Hexadecimal String
        StringBuilder sb = new StringBuilder();
        byte[] digest = md.digest();
        for (byte b : digest)
        {
            // Adding 0x100 to the unsigned byte forces three hex digits, and substring(1) drops
            // the leading 1. Each byte therefore gives exactly two digits: 0x0A becomes
            // 10+256=266, which is "10a" and then "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Returns at once and writes later, so the file may not exist yet when this returns. A null
     * object is ignored. The file is overwritten in private mode. Locking on the object keeps
     * writes of the same object, and any code that locks on it, from overlapping with
     * serialization. sync() pushes the bytes to storage before close. IOExceptions are only
     * printed.
     */
    public static void writeObjectToFile(final Context context, final Object objectToSave, final String fileName)
    {
        if (objectToSave == null)
        {
            return;
        }

        AsyncTask.execute(() ->
        {
            synchronized (objectToSave)
            {
                ObjectOutputStream os = null;
                try {
                    final FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    os = new ObjectOutputStream(fos);
                    os.writeObject(objectToSave);
                    fos.getFD().sync();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch (IOException e) { }
                    }
                }
            }
        });
    }

    /**
     * Returns null quietly when the file does not exist. Any other failure, including a class
     * mismatch, is printed, reported to the analytics tracker, and also yields null. The
     * application context must be a PrinticularApplication for that error path.
     */
    public static Object readObjectFromFile(Context context, String fileName)
    {
        Object savedObject = null;
        ObjectInputStream objectInputStream = null;
        FileInputStream fin = null;
        try
        {
            fin = context.getApplicationContext().openFileInput(fileName);
            objectInputStream = new ObjectInputStream(fin);
            savedObject = objectInputStream.readObject();
            return savedObject;
        }
        catch(FileNotFoundException e)
        {

        }
        catch (Exception e)
        {
            e.printStackTrace();
            PrinticularApplication app = (PrinticularApplication) context.getApplicationContext();
            app.getAnalyticsTracker().logError("failed_to_read_saved_singleton", e.getClass().getName() + " " + e.getMessage());
        }
        finally
        {
            // Closing the ObjectInputStream also closes the FileInputStream it wraps, so fin is
            // closed directly only when the object stream was never built.
            if (objectInputStream != null)
            {
                try
                {
                    objectInputStream.close();
                }
                catch (IOException e)
                {

                }
            }
            else if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {

                }
            }
        }
        return savedObject;
    }

    public static void clearFile(Context context, final String fileName)
    {
        // The boolean result of deleteFile is discarded, so a missing file is not an error.
        context.deleteFile(fileName);
    }

    /**
     * Returns a file Uri in the cache directory, named by a UUID derived from the content plus an
     * extension chosen from the MIME type. Identical content always maps to the same name, so an
     * existing copy is reused. The extension stays empty when the MIME type is null or not jpeg,
     * png or webp.
     */
    public static Uri writeUriToFile(final Context context, final Uri uri) throws IOException, SecurityException
    {
        String extension = "";

        final String mimeType = context.getContentResolver().getType(uri);

        if (mimeType != null) {
            if (mimeType.contains("jpeg")) {
                extension = ".jpg";
            } else if (mimeType.contains("png")) {
                extension = ".png";
            } else if (mimeType.contains("webp")) {
                extension = ".webp";
            }
        }

        File destinationFile = null;

        // A temp copy is needed because the final name depends on the content's hash, which is not
        // known until the content is read.
        File temp = File.createTempFile("tempFile", ".tmp", context.getCacheDir());

        try {
            temp = writeResponseToDisk(uri, temp, context.getContentResolver());

            if (temp != null) {
                byte[] tempBytes = read(temp);

                // nameUUIDFromBytes computes an MD5-based UUID, so the same bytes always produce
                // the same file name.
                destinationFile = new File(context.getCacheDir(), UUID.nameUUIDFromBytes(tempBytes) + extension);

                if (destinationFile.exists()) {
                    temp.delete();

                    return Uri.fromFile(destinationFile);
                }

                // The URI is streamed a second time rather than renaming temp, and temp is deleted
                // once the copy succeeds.
                destinationFile = writeResponseToDisk(uri, destinationFile, context.getContentResolver());

                if (destinationFile != null) {
                    temp.delete();

                    return Uri.fromFile(destinationFile);
                }else {
                    throw new IOException("Could not create file");
                }
            }else {
                return null;
            }
        } catch (IOException | RuntimeException e) {
            // The temp file is removed before the exception reaches the caller.
            if (temp != null) {
                temp.delete();
            }
            throw e;
        }
    }

    /**
     * Copies in 4 KB chunks, overwriting the destination. The nested finally closes the output
     * stream even when closing the input stream throws.
     */
    private static File writeResponseToDisk(final Uri uri, final File destinationFile, final ContentResolver contentResolver) throws IOException, SecurityException {
        byte[] buffer = new byte[4096];

        InputStream inputStream = contentResolver.openInputStream(uri);

        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(destinationFile);

            int read;

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }

        return destinationFile;
    }

    public static byte[] read(File file) throws IOException {

        // The buffer is sized from file.length() and filled with a single read. An empty file
        // gives read(0 bytes) = 0, not -1, so it returns an empty array.
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1) {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        } finally {
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return buffer;
    }
}
