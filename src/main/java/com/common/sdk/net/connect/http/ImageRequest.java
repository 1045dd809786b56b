/*
 * A GET request for an image that also carries a target width and height, which here affect only
 * its cache key.
 */
package com.common.sdk.net.connect.http;

public class ImageRequest extends DaylilyRequest {
    private int width;
    private int height;

    public ImageRequest(String baseUrl) {
        this(baseUrl, Method.GET);
    }

    private ImageRequest(String baseUrl, int method) {
        super(baseUrl, method);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String getCacheKey() {
        String url = getUrlWithQueryString();
        return new StringBuilder(url.length() + 12).append("#W").append(width).append("#H").append(height).append(url).toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageRequest)) {
            return false;
        } else {
            // Equality compares only the full URLs and ignores width and height.
            String url = ((ImageRequest) obj).getUrlWithQueryString();
            if (url != null && url.equals(getUrlWithQueryString())) {
                return true;
            } else {
                return false;
            }
        }
    }
}
