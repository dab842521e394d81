/*
 * Holds the logged-in user's fields as plain getters and setters, with one extra accessor for the
 * user id as text. identity tells an ordinary user (1) from an expert (2).
 */
package com.talbeno.daniujia.domain;

/**
 * 登录用户信息, parsed from the /login answer.
 */
public class UserInfo {

	private int userId;

	private String username;

	private String name;

	private String head;

	/**
	 * 1 普通用户, 2 专家
	 */
	private int identity;

	/**
	 * Stored and returned as set. This class does no processing of it.
	 */
	private String password;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * userId as text, for form posts.
	 */
	public String getUserIdStr() {
		// For example, userId 1024 gives "1024".
		return String.valueOf(userId);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
