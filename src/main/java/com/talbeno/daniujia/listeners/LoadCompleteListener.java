/*
 * Callback for the end of loading one page of data.
 */
package com.talbeno.daniujia.listeners;

/**
 * 分页数据加载完成
 */
public interface LoadCompleteListener {
	void onLoadComplete();
}
