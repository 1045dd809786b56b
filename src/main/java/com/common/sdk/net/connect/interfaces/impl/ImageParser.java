/*
 * Turns a network response into a Bitmap, either by reusing one already held as parsed data or by
 * decoding the raw bytes. It then fits the bitmap to the request's target size when both
 * dimensions are positive. It returns null when there is no response or nothing decodes.
 */
package com.common.sdk.net.connect.interfaces.impl;

import android.graphics.Bitmap;

import com.android.sohu.sdk.common.toolbox.ImageUtils;
import com.common.sdk.net.connect.http.ImageRequest;
import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.interfaces.IResultParserEx;

/**
 *
 * 图片解析
 *
 * 如果有压缩需求 请向该类添加方法
 *
 */
public class ImageParser implements IResultParserEx {
    protected ImageRequest imageRequest;

    public ImageParser(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
    }

    @Override
    public Object parse(NetworkResponseEx networkResponse, String data)
            throws Exception {
        Bitmap bitmap = null;
        if (networkResponse != null) {
            Object parseData = networkResponse.getParsedData();
            // 已经解析
            if (parseData != null && parseData instanceof Bitmap) {
                bitmap = (Bitmap) parseData;
            }

            // 没有解析
            if (bitmap == null) {
                if (networkResponse.data != null) {
                    bitmap = ImageUtils.getBitmapFromByteArray(networkResponse.data);
                }
            }

            if (bitmap != null) {
                // 操作
                Bitmap tmpBitmap = copeBitmap(bitmap);
                // If the size step returns null, the unresized bitmap is kept.
                if(tmpBitmap != null){
                    bitmap = tmpBitmap;
                }
            }
        }
        return bitmap;
    }

    /**
     * 对bitmap进行裁剪
     *
     * @param bm
     * @return
     */
    protected Bitmap copeBitmap(Bitmap bm) {
        if (bm == null)
            return null;

        // Example: a 200 by 100 request goes through getCenterInBitmap, but if either side is 0
        // the bitmap passes through unchanged.
        if (imageRequest.getWidth() > 0 && imageRequest.getHeight() > 0) {
            return ImageUtils.getCenterInBitmap(bm, imageRequest.getWidth(), imageRequest.getHeight());
        }
        return bm;
    }

}
