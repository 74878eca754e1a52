package com.pelvalin.commons;

/**
 * An exception that carries a message and, optionally, the exception that caused it.
 */
public class ChainedException extends Exception
{
	public ChainedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ChainedException(String message)
	{
		super(message);
	}
}
