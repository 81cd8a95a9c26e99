/*
 * A checked exception for argument errors. It is built only through static factories, each of
 * which wraps the given name or value in a fixed message.
 */
package com.seldevia.server.impl.method.common;

public class InvalidArgumentException extends Exception
{

	public static final InvalidArgumentException badUsage()
	{
		return new InvalidArgumentException("Incorrect usage.");
	}
	
	public static final InvalidArgumentException invalidArgument(String name, String value)
	{
		// For example, name "level" with value "x" gives "Invalid argument name='level'
		// value='x'.".
		return new InvalidArgumentException("Invalid argument name='" + name + "' value='" + value + "'.");
	}

	public static final InvalidArgumentException invalidArgument(String arg)
	{
		return new InvalidArgumentException("Invalid argument arg='" + arg + "'.");
	}

	public static final InvalidArgumentException missingArgument(String argument)
	{
		return new InvalidArgumentException("Missing required argument '" + argument + "'.");
	}
	
	public static final InvalidArgumentException duplicateArgument(String argument)
	{
		return new InvalidArgumentException("Duplicate argument '" + argument + "'.");
	}
	
	public static final InvalidArgumentException unsupportedArgument(String argument)
	{
		return new InvalidArgumentException("Unsupported argument '" + argument + "'.");
	}
	
	/**
	 * Because the constructor is private, no message can be made outside the factory forms.
	 */
	private InvalidArgumentException(String m)
	{
		super(m);
	}
}
