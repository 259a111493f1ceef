/*
 * Fetches one URL through HttpHelper and decodes the response body into a Bitmap. It hands the
 * bitmap, or the failure, to the caller's AsyncResult.
 */
package com.zennevik.app.biz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nortalix.common.async.AsyncResult;
import com.nortalix.common.async.AsyncResultDelegate;
import com.nortalix.common.http.HttpHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Downloads one image with HttpHelper. The result arrives on a pool thread.
 */
public class ImageDownloader {
    private String url;

    public ImageDownloader(String url) {
        this.url = url;
    }

    public void loadBitmap(Context context, AsyncResult<Bitmap> callback) {
        HttpHelper.create(url)
                .withCallback(new AsyncResultDelegate<HttpResponse, Bitmap>(callback) {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        try {
                            // decodeStream returns null for data it cannot decode. That case
                            // becomes an IOException, so read failures and non-image bodies both
                            // reach the caller's onError.
                            Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
                            if (bitmap == null) {
                                throw new IOException("Not an image: " + url);
                            }
                            delegate.onSuccess(bitmap);
                        } catch (IOException e) {
                            delegate.onError(e);
                        }
                    }
                })
                .execute();
    }
}
