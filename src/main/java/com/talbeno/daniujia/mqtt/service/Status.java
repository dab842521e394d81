package com.talbeno.daniujia.mqtt.service;

/**
 * Status of an operation
 */
public enum Status {

	/** Action executed successfully */
	OK,

	/** Problem executing action */
	ERROR,
	/**
	 * Returned when an operation produced no result; the code here does not set it.
	 */
	NO_RESULT
}
