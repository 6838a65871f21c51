/*
 * Downloads off the main thread. doInBackground reads the bytes through
 * CustomHttpClient.readBytes, writes them to external storage and decodes them; onPostExecute then
 * runs on the main thread and puts the bitmap into the same view.
 */
package com.renbevia.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the image whose URL the ImageView's tag holds, keeps it in RenbeVia/DownloadImages and shows it
public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
    private ImageView imageView;

    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
        // Only the first view is used, and it is kept in a field so onPostExecute can reach it.
        imageView = imageViews[0];
        try {
            String url = (String) imageView.getTag();
            byte[] data = CustomHttpClient.readBytes((HttpURLConnection) new URL(url).openConnection());
            File dir = new File(Environment.getExternalStorageDirectory().toString() + "/RenbeVia/DownloadImages");
            dir.mkdirs();
            // The file name is the trimmed text after the last slash, so .../OfferImages/kept.png
            // is saved as kept.png and replaces any earlier file of that name.
            FileOutputStream out = new FileOutputStream(new File(dir, url.substring(url.lastIndexOf("/") + 1).trim()));
            out.write(data);
            out.close();
            // Bytes that do not decode to an image give null, which onPostExecute treats like a
            // failed download.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // A failed download leaves the view as it was
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
