/*
 * Reads resources from the classpath in length-prefixed binary layouts: images from the packed
 * "/data" file, and raw bytes, UTF strings or byte-array lists from named files. Each method opens
 * its own stream through the shared instance's class and reads it in sequence; errors are printed,
 * not thrown.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader{

	//================================================================================

	public static Image loadImage(int index){
		Image image=null;

		try{
			DataInputStream dis=new DataInputStream(instance.getClass().getResourceAsStream("/data"));

			// skip the header, then every entry before the requested one
			dis.readShort();
			// Each entry is a short length followed by that many bytes, so index 2 skips entries 0
			// and 1 and the chunk read next is entry 2.
			for(int i=0;i<index;i++)
				dis.readFully(new byte[dis.readShort()]);

			System.gc();

			byte[] chunk=new byte[dis.readShort()];

			dis.readFully(chunk);

			System.gc();
			// An undecodable chunk throws here, and the method returns null.
			image=Image.createImage(chunk,0,chunk.length);
			dis.close();
			dis=null;
			chunk=null;

			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}

		return image;
	}

	 /**
	  * The single instance below serves as the source of getClass() for resource lookups.
	  */
	 private ResourceLoader(){
	 System.gc();
	 }
	 //--------------------------------------------------------------------------------
	
	public static ResourceLoader instance=new ResourceLoader();

	//================================================================================

	public static final byte[] readBytes(String filepath,int length){
		try{
			DataInputStream dis=new DataInputStream(instance.getClass().getResourceAsStream(filepath));
			byte[] src=new byte[length];
			// A read may return fewer bytes than asked, so the loop below adds to this total until
			// it equals length.
			int index=0;

			while((index+=dis.read(src,index,length-index))!=length);

			dis.close();
			dis=null;

			return src;
		}catch(Exception e){
			e.printStackTrace();return null;
		}
	}

	//--------------------------------------------------------------------------------

	public static final String[] readStrings(String filepath){
		try{
			DataInputStream dis=new DataInputStream(instance.getClass().getResourceAsStream(filepath));
			// The first byte is the string count; each string then follows in readUTF's format.
			String[] dest=new String[dis.readByte()];

			for(int i=0;i<dest.length;i++) dest[i]=dis.readUTF();

			dis.close();
			dis=null;

			return dest;
		}catch(Exception e){
			e.printStackTrace();return null;
		}
	}

	//--------------------------------------------------------------------------------

	public static final byte[][] readByteArrays(String filepath){
		try{
			DataInputStream dis=new DataInputStream(instance.getClass().getResourceAsStream(filepath));
			byte[][] dest=new byte[dis.readByte()][];

			for(int i=0;i<dest.length;i++){
				// Each part has a short length prefix and is filled by repeated reads, as in
				// readBytes.
				byte[] part=new byte[dis.readShort()];
				int index=0;

				while((index+=dis.read(part,index,part.length-index))!=part.length);

				dest[i]=part;
			}

			dis.close();
			dis=null;

			return dest;
		}catch(Exception e){
			e.printStackTrace();return null;
		}
	}
	
}
