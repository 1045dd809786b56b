/*
 * Answers a request without any network by making a micro-size thumbnail from the video at the
 * request's URL, treated as a local path.
 */
package com.common.sdk.net.connect.http;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.common.sdk.net.connect.http.error.VolleyError;

/**
 * Video Thumbnail
 */
public class VideoThumbnailNetwork implements Network {

	@Override
	public NetworkResponseEx performRequest(DaylilyRequest request)
			throws VolleyError {
		NetworkResponseEx response = new NetworkResponseEx(null);
		Bitmap bm = ThumbnailUtils.createVideoThumbnail(request.getUrlWithQueryString(), MediaStore.Video.Thumbnails.MICRO_KIND);
		// The bitmap, which may be null, travels as parsed data; the raw data stays null.
		response.setParsedData(bm);
		return response;
	}
}
