/*
 * Reads a request parameter as an Integer id. When the parameter is absent it returns the default,
 * which is null if none was given.
 */
package com.pelvalin.newadi;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

public class RequestIdResolver extends BasicResource implements ParamResolver
{
	private Logger log;
	private String paramName;
	private Integer dflt;
	
	public RequestIdResolver(LoggerRepository loggerRep, String _paramName)
	{
		super(loggerRep);
		paramName = _paramName;
		dflt = null;
	}

	public RequestIdResolver(LoggerRepository loggerRep, String _paramName, int _dflt)
	{
		super(loggerRep);
		paramName = _paramName;
		dflt = new Integer(_dflt);
	}

	public Object resolveParam(Scope ss) throws ParamException
	{
		// This field hides BasicResource.log and is set only here, so getLogger returns null until
		// the first resolveParam call.
		log = ss.getLogger(getClass().getName());
		String value = ss.getRequest().getParameter(paramName);
		Integer rv = dflt;
		if (value != null) {
			try {
				// Integer.decode also accepts hex with 0x or # and octal with a leading 0, so
				// "010" gives 8. Any other bad text becomes a ParamException with code "fmt".
				rv = Integer.decode(value);
			}
			catch (NumberFormatException nfex) {
				throw new ParamException(
					this, "fmt",
					"cannot parse id parameter (" + paramName + '=' + value + ')',
					nfex);
			}
		}
		return rv;
	}
	
	public Logger getLogger() {return log;}
}
