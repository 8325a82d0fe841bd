/*
 * Stores and loads Java-serialized objects, either as in-memory byte arrays or as app-private
 * files named by the caller, and computes the distance in meters between two latitude/longitude
 * points. A file written by write or writeSynchronous can be read back by read or readSynchronous
 * under the same filename. The asynchronous read and write each start a new thread per call. Only
 * read reports back, as a Message to the caller's Handler whose what is DID_SUCCEED or DID_ERROR.
 * The distance helpers share no state with the storage methods.
 */
package com.nortafen.m2m.internal.geofence.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class InternalStorageUtility
{
	public static final String	TAG			= "TAG";

	/** return values for message object */
	public static final int		DID_ERROR	= 0;
	public static final int		DID_SUCCEED	= 1;


	private static double deg2rad(double deg)
	{
		return (deg * Math.PI / 180.0);
	}



	/**
	 * Returns null on an unknown class, a corrupt or truncated stream, an incompatible class
	 * version (the only case not logged) or any other IO error, and also when the bytes hold a
	 * serialized null.
	 */
	public static Object deserializeObject(byte[] b)
	{
		Object object = null;

		try
		{
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
			object = ois.readObject();
			ois.close();
		}
		catch (ClassNotFoundException e)
		{
			Log.e(TAG, "DatabaseManager.deserializeObject", e);
		}
		catch (StreamCorruptedException e)
		{
			Log.e(TAG, "DatabaseManager.deserializeObject", e);
		}
		catch (InvalidClassException e)
		{
			// Incompatible class version; treated as no object.
			object = null;
		}
		catch (IOException e)
		{
			Log.e(TAG, "DatabaseManager.deserializeObject", e);
		}
		return (object);
	}



	/**
	 * Uses the spherical law of cosines, where theta is the longitude difference. Example: (0,0)
	 * to (1,0) gives cos(1°), acos gives 1 degree, 60 * 1.1515 gives 69.09 miles, which is about
	 * 111190 meters.
	 */
	public static double distance(double latA, double lonA, double latB, double lonB)
	{
		double theta, dist;
		theta = lonA - lonB;
		dist = Math.sin(deg2rad(latA)) * Math.sin(deg2rad(latB)) + Math.cos(deg2rad(latA))
			* Math.cos(deg2rad(latB)) * Math.cos(deg2rad(theta));
		// Rounding can push the sum just above 1 for the same point, where acos gives NaN.
		dist = Math.acos(Math.min(dist, 1.0));
		dist = rad2deg(dist);
		// One degree of arc is 60 nautical miles, and 1.1515 converts those to statute miles.
		dist = dist * 60 * 1.1515;

		// Miles to kilometers, then to meters.
		dist = (dist * 1.609344 * 1000);
		return (dist);
	}



	private static double rad2deg(double rad)
	{
		return (rad * 180.0 / Math.PI);
	}



	/**
	 * Returns at once; the handler's thread later gets what DID_SUCCEED with the read object as
	 * obj, or DID_ERROR with the caught exception as obj. Both catch branches build the same kind
	 * of message.
	 */
	public static void read(final Context c, final String filename, final Handler handler)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Message msg;

				try (FileInputStream fis = c.openFileInput(filename))
				{
					ObjectInputStream ois = new ObjectInputStream(fis);
					Object o = ois.readObject();
					ois.close();

					msg = Message.obtain(handler, DID_SUCCEED, o);
				}
				catch (FileNotFoundException e)
				{
					msg = Message.obtain(handler, DID_ERROR, e);
				}
				catch (Exception e)
				{
					msg = Message.obtain(handler, DID_ERROR, e);
				}

				handler.sendMessage(msg);
			}
		}.start();
	}



	/**
	 * Blocks the caller; every failure, a missing file included, returns null, just as a stored
	 * null would.
	 */
	public static Object readSynchronous(Context c, String filename)
	{
		Object o = null;

		try (FileInputStream fis = c.openFileInput(filename))
		{
			ObjectInputStream ois = new ObjectInputStream(fis);
			o = ois.readObject();
			ois.close();
		}
		catch (Exception e)
		{
			o = null;
		}

		return (o);
	}



	/**
	 * Returns null when writing fails, for example on a member that is not Serializable.
	 */
	public static byte[] serializeObject(Serializable o)
	{
		byte[] bytes = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			// Closing first flushes the stream's buffered block data, so toByteArray sees the
			// complete stream.
			oos.close();
			bytes = bos.toByteArray();
		}
		catch (IOException e)
		{
			Log.e(TAG, "DatabaseManager.serializeObject", e);
		}
		return (bytes);
	}



	/**
	 * Fire-and-forget: MODE_PRIVATE replaces any existing file of that name, and no result reaches
	 * the caller, only the log.
	 */
	public static void write(final Context c, final Serializable object, final String filename)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					FileOutputStream fos = c.openFileOutput(filename, Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(object);
					oos.close();
					Log.v(TAG, "Success writing '" + filename + "' to local storage directory");
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error writing " + object.getClass() + " to "
						+ StringUtil.asLiteral(filename), e);
				}
			}
		}.start();
	}



	/**
	 * Runs on the calling thread and, unlike write, logs only the exception message rather than
	 * the whole throwable.
	 */
	public static void writeSynchronous(Context c, Serializable object, String filename)
	{
		try
		{
			FileOutputStream fos = c.openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.close();
			Log.v(TAG, "Success writing '" + filename + "' to local storage directory");
		}
		catch (Exception e)
		{
			Log.e(TAG,
				"Error writing " + object.getClass() + " to "
					+ StringUtil.asLiteral(filename)
					+ ": " + e.getMessage());
		}
	}

}
