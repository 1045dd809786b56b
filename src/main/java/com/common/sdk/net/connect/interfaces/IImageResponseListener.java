/*
 * Receives a loaded bitmap, flagged if cached, or a bare failure.
 */
package com.common.sdk.net.connect.interfaces;

import android.graphics.Bitmap;

/**
 * 图片请求回调
 *
 * 
 *
 */
public interface IImageResponseListener {

	public void onSuccess(Bitmap bitmap, boolean isCache);

	public void onFailure();

}
