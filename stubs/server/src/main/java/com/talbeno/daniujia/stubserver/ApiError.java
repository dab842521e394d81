// Stands in for the app's backend: a refused request, answered as HTTP 4xx with {"errmsg": ...}.
package com.talbeno.daniujia.stubserver;

public class ApiError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public final int status;

	public ApiError(int status, String errmsg) {
		super(errmsg);
		this.status = status;
	}
}
