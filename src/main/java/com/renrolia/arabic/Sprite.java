package com.renrolia.arabic;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import port.platform.Device;
import port.platform.graphics.Graphics;
import port.platform.graphics.Image;

/**
 * partData holds 4 shorts per part and frames hold 3 shorts per placed part. minX, maxX, minY and
 * maxY hold the bounds of the frame measured last.
 */
public final class Sprite 
{
	/*
	 *
	 * FORMAT Parts:
	 *
	 * 		SHORT x 			- Part x position in the image
	 * 		SHORT y 			- Part y position in the image
	 * 		BYTE w 				- Part width
	 * 		BYTE h 				- Part height
	 *
	 * FORMAT Frames:
	 *
	 * 		BYTE partIndex		- Part index
	 * 		SHORT xOffset 		- Part x offset compared to start of frame
	 * 		SHORT yOffset 		- Part y offset compared to start of frame
	 *
	 * FORMAT Keyframes:
	 *
	 * 		BYTE frame			- Frame to display
	 * 		SHORT duration 		- How long to display the frame for
	 *
	 */
	public int 							minX, minY, maxX, maxY;
	private int 						partCount, frameCount, animCount;
	private short[]						partData;		// Holds part information
	private short[][]					frames;			// Per frame: part index, x offset and y offset of each part
	private short[][] 					keyframes; 		// Per animation: total duration, then frame and duration pairs
	private short[]						frameWidths;
	private short[]						frameHeights;
	
	private Image 						image;

	/**
	 * The stream holds frame data followed by image bytes up to the end of the stream. The stream
	 * is closed after reading, also when reading fails; a failure is thrown on as an
	 * IllegalStateException.
	 */
	public Sprite( DataInputStream dis )
	{
		try( dis )
        {        
			readFrames( dis );
			readImage( dis );
			
			// Get sprite frame sizes
			computeFrameBounds();
        }
        catch(Exception e)
        {
        	throw new IllegalStateException( e );
        }

	}

	
	public Sprite( String fileName, String imageName )
	{        
		DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/" + Device.resourceRoot + "/" + fileName ) );

        try( dis )
        {
        	readFrames( dis );
        }
        catch(Exception e)
        {
        	throw new IllegalStateException( e );
        }
        
        try 
        {
            image = Image.load( "/" + imageName );
			
			// Get sprite frame sizes
			computeFrameBounds();
        }     
        catch( Exception e )
        {
        	throw new IllegalStateException( e );
        }
	}

	private void computeFrameBounds()
	{
		frameWidths = new short[ frameCount ];
		frameHeights = new short[ frameCount ];
		
		for( int i = 0 ; i < frameCount ; i++ )
		{
			frameWidths[ i ] = (short)getFrameWidth( i );
			frameHeights[ i ] = (short)getFrameHeight( i );
		}
	}

	private void readFrames( DataInputStream dis ) throws IOException 
	{
		//
		// Read parts
		//
		
		partCount = ( dis.readUnsignedByte() );
		// Width and height are unsigned bytes (0 to 255), and readers mask them with 0xff.
		partData = new short[ partCount << 2 ];
		
		for( int i = 0 ; i < partCount ; i++ )
		{
			short x = dis.readShort();
			short y = dis.readShort();
			short w = (short)dis.readUnsignedByte();
			short h = (short)dis.readUnsignedByte();

			partData[ ( i << 2 ) + 0 ] = x;
			partData[ ( i << 2 ) + 1 ] = y;
			partData[ ( i << 2 ) + 2 ] = w;
			partData[ ( i << 2 ) + 3 ] = h;
		}
		
        // 
		// Read frames
		//
		frameCount = dis.readUnsignedByte();
		frames = new short[ frameCount ][];
		
		for( int i = 0 ; i < frameCount ; i++ )
		{
			int partCount = dis.readUnsignedByte();

			frames[ i ] = new short[ partCount * 3 ];

			for( int j = 0 ; j < partCount ; j++ )
			{
				short partIndex = (short)dis.readUnsignedByte();
				short xOffset = dis.readShort();
				short yOffset = dis.readShort();
			
				frames[ i ][ ( j * 3 ) + 0 ] = partIndex;
				frames[ i ][ ( j * 3 ) + 1 ] = xOffset;
				frames[ i ][ ( j * 3 ) + 2 ] = yOffset;
			}
        }
	 
        //
        // Read keyframes
        //
		animCount = dis.readUnsignedByte();	
		keyframes = new short[ animCount ][];

        for( int i = 0 ; i < animCount ; i++ )
        {
			int keyframeCount = dis.readUnsignedByte();
			
            keyframes[ i ] = new short[ ( keyframeCount << 1 ) + 1 ];

			short totalDuration = 0;

            for( int j = 0 ; j < keyframeCount ; j++ )
			{
				short frame = (short)dis.readUnsignedByte();
				short duration = dis.readShort();

				keyframes[ i ][ ( j << 1 ) + 1 + 0 ] = frame;
				keyframes[ i ][ ( j << 1 ) + 1 + 1 ] = duration;

				// A short sum: durations above 32767 in total wrap negative.
				totalDuration += duration;
			}

			keyframes[ i ][ 0 ] = totalDuration; 
		}
	}

	private void readImage( DataInputStream dis ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 128 ];
		// Everything left in the stream is taken as image data.
		int readBytes = dis.read( buffer );

		while( readBytes != -1 )
		{
			baos.write( buffer, 0, readBytes );

			readBytes = dis.read( buffer );
		}

		byte[] imageData = baos.toByteArray();

		image = new Image( imageData, imageData.length );

		baos.close();
		dis.close();
	}
	
	public final int getFrameWidth( int index ) 
	{
		short[] frame = frames[ index ];

		minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;

		for( int i = 0 ; i < frame.length / 3 ; i++ )
		{
			int part = frame[ ( i * 3 ) + 0 ];
			short xOffset = frame[ ( i * 3 ) + 1 ];

			int w = partData[ ( part << 2 ) + 2 ] & 0xff;

			minX = Math.min( minX, xOffset );
			maxX = Math.max( maxX, xOffset + w );
		}

		return Math.abs( maxX - minX );
	}

	/**
	 * Leaves the clip set to the last part; callers must reset it.
	 */
	public final void drawFrame( Graphics g, int index, int x, int y )
	{
		short[] frame = frames[ index ];

		for( int i = 0 ; i < frame.length / 3 ; i++ )
		{
			int part = frame[ ( i * 3 ) + 0 ];
			short xOffset = frame[ ( i * 3 ) + 1 ];
			short yOffset = frame[ ( i * 3 ) + 2 ];
			
			int xPos = x + xOffset;
			int yPos = y + yOffset; 
	

			int sx = partData[ ( part << 2 ) + 0 ];
			int sy = partData[ ( part << 2 ) + 1 ];
						
			int sw = partData[ ( part << 2 ) + 2 ] & 0xff;
			int sh = partData[ ( part << 2 ) + 3 ] & 0xff;
			
			g.setClip( xPos, yPos, sw, sh );
			
			g.drawImage( image, xPos - sx, yPos - sy, 0x14 );
		}
	}

	/**
	 * A looping animation wraps time by the total duration; a total of 0 throws, and the catch
	 * prints it. A non-looping animation past its end shows the last keyframe. Example: durations
	 * 100 and 200 at time 150 show the second keyframe.
	 */
	public final void drawAnimation( Graphics g, int animation, long time, int x, int y, boolean looping )
	{
		try
		{
			time = Math.abs( time );
			
			long mod = ( looping ) ? time % keyframes[ animation ][ 0 ] : time;
			long current = 0;

			int i = 0, j = 0;

			while( current <= mod && i < ( keyframes[ animation ].length - 1 ) >> 1 )
			{
				current += keyframes[ animation ][ ( i << 1 ) + 1 + 1 ];
				j = i;
				i++;
			}

			short frame = keyframes[ animation ][ ( j << 1 ) + 1 ];

			short[] f = frames[ frame ];
			
			for( i = 0 ; i < f.length / 3; i++ ) 
			{
				int part = f[ ( i * 3 ) + 0 ];
				short xOffset = f[ ( i * 3 ) + 1 ];
				short yOffset = f[ ( i * 3 ) + 2 ];
				
				int xPos = x + xOffset;
				int yPos = y + yOffset; 
	

				int sx = partData[ ( part << 2 ) + 0 ];
				int sy = partData[ ( part << 2 ) + 1 ];
							
				int sw = partData[ ( part << 2 ) + 2 ] & 0xff;
				int sh = partData[ ( part << 2 ) + 3 ] & 0xff;

				g.setClip( xPos, yPos, sw, sh );
				// Leaves the clip set to the last part.
				g.drawRegion( image, sx, sy, sw, sh, 0, xPos, yPos );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
        
	public final int getFrameHeight( int index ) 
	{
		short[] frame = frames[ index ];

		minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;

		for( int i = 0 ; i < frame.length / 3 ; i++ )
		{
			int part = frame[ ( i * 3 ) + 0 ];
			short yOffset = frame[ ( i * 3 ) + 2 ];

			int h = partData[ ( part << 2 ) + 3 ] & 0xff;

			minY = Math.min( minY, yOffset );
			maxY = Math.max( maxY, yOffset + h );
		}

		return Math.abs( maxY - minY );
	}

	public final int getFrameOffsetY( int index ) 
	{
		// The first part's y offset; an empty frame throws.
		return frames[ index ][ 2 ]; 
	}
}
