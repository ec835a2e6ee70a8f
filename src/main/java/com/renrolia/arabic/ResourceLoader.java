/*
 * Loads images through the platform's Image.load and opens data files as class resources wrapped
 * for reading binary values.
 */
package com.renrolia.arabic;

import java.io.DataInputStream;
import java.io.IOException;

import port.platform.Device;
import port.platform.graphics.Image;

/**
 * Images come from the class-path root and data files from under Device.resourceRoot, as in
 * Sprite.
 */
public final class ResourceLoader
{
	/**
	 * Returns null, after printing the error, when the image can't be read.
	 */
	public static Image loadImage( String name )
	{
		try
		{
			return Image.load( "/" + name );
		}
		catch( IOException e )
		{
			e.printStackTrace();

			return null;
		}
	}

	public DataInputStream readData( String name )
	{
		// The stream is returned open, and the caller must close it; readLines does this with
		// try-with-resources.
		return new DataInputStream( getClass().getResourceAsStream( "/" + Device.resourceRoot + "/" + name ) );
	}
}
