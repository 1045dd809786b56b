package com.common.sdk.net.download.interfaces;

import com.common.sdk.net.connect.http.error.VolleyError;
import com.common.sdk.net.download.request.DownloadRequest;

/**
 * 执行HTTP下载请求
 * 
 */
public interface DownloadRequestExecutor {

	/**
	 * 执行HTTP下载请求
	 * 
	 * @param request
	 *            请求
	 * @return 执行结果码
	 * @throws VolleyError
	 * @throws Exception
	 */
	public int executeRequest(DownloadRequest request) throws VolleyError, Exception;

}
