/*
 * Wraps an error code and message as JSON of the form {"error": {"error_code": code,
 * "error_message": message}}.
 */
package com.nortafen.m2m.internal.geofence.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class M2MError
{

	private int		errorCode		= 0;

	private String	errorMessage	= "";

	public static final String errorString = "error";

	public static final String errorCodeString = "error_code";

	public static final String errorMessageString = "error_message";

	public M2MError(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public JSONObject toJson()
	{
		JSONObject error = new JSONObject();

		try
		{
			JSONObject err = new JSONObject();
			err.put(errorCodeString, errorCode);
			err.put(errorMessageString, errorMessage);
			// On a JSONException the trace is printed, and the outer object is returned without
			// the "error" entry.
			error.put(errorString, err);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return error;
	}
}
