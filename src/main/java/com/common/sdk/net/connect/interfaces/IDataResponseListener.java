package com.common.sdk.net.connect.interfaces;

import com.common.sdk.net.connect.http.center.ErrorType;
import com.common.sdk.net.connect.http.model.DataSession;

public interface IDataResponseListener {

	/**
	 * 成功
	 * 
	 * @param data
	 *            解析好的数据
	 * @param isCache
	 *            是否来自缓存
	 * @param session
	 *            请求对象
	 */
	public void onSuccess(Object data, boolean isCache, DataSession session);

	/**
	 * 失败
	 * 
	 * @param errorType
	 *            错误类型
	 * @param session
	 *            请求对象
	 */
	public void onFailure(ErrorType errorType, DataSession session);

	/**
	 * 请求被取消
	 * 
	 * @param session
	 *            请求对象
	 */
	public void onCancelled(DataSession session);
}
