/*
 * Stand-in for the aFileChooser library's FileUtils: turns a picked file's URI into a file path,
 * and makes the intent that picks any openable file.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

    /**
     * The path of a file: URI, or of a content: URI from its provider's "_data" column (media and
     * primary external storage documents first mapped to MediaStore or the storage path); null
     * when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;

        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            // document ids are "type:id" (media) or "volume:relative/path" (external storage)
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length < 2)
                return null;
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
                return "primary".equalsIgnoreCase(split[0])
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                if ("image".equals(split[0]))
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(split[0]))
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("_data");
                return column < 0 ? null : cursor.getString(column);
            }
            return null;
        } catch (RuntimeException e) {
            // providers without a "_data" column refuse the query
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
