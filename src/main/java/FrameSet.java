/*
 * Decodes a set of palette-indexed frames from a stream and turns them into MIDP RGB images on
 * demand. The frames are either fixed-size raw frames or run-length-coded frames with a per-frame
 * size table. load reads a flags word, then readHeader reads the palettes and pixel bytes, then
 * load builds the frame offset table. initCache must run before drawFrame, because it allocates
 * the image array and sets up either full pre-decoding or a small round-robin cache. drawFrame
 * calls selectFrame to fill curWidth and curHeight, then decodeFrame to fill pixels with the
 * current palette, and then builds and draws the image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {

	public int frameWidth, frameHeight ;                        

	public int frameCount ;                       

	/**
	 * Reusable decode buffer for frames of up to 2048 pixels (45x45 = 2025 fits); decodeFrame
	 * gives larger frames a fresh array.
	 */
	private int[] scratch = new int[2048];                        

	/**
	 * Points at whichever buffer the last decodeFrame filled; drawFrame reads it right after
	 * decoding and then drops it.
	 */
	private int[] pixels ;                                           

	public byte[] pixelData;                                   

	/**
	 * Start of each frame in pixelData, built by load as a running sum of frame lengths.
	 */
	public int[] frameOffsets ;                                

	/**
	 * One ARGB8888 table per palette, all with the same number of colors; paletteIndex selects the
	 * table used for decoding.
	 */
	public int[][] palettes ;                                                           
	public int paletteIndex = -1 ; 

	/**
	 * One slot per frame per palette, indexed frame + frameCount * palette.
	 */
	public Image[] images;                                
	public int[] cacheKeys;                                       
	public int cacheCursor, cacheSize;                                 
	public int flags;
	/**
	 * In run-length data the low indexShift bits of a byte are the color index and the rest the
	 * run length; indexShift 5 gives indexMask 0x1f and runs of 0 to 7.
	 */
	public int indexShift, indexMask;                                
	/**
	 * Width and height bytes per frame, read as unsigned in selectFrame.
	 */
	public byte[] frameSizes;                                  
	public int curWidth, curHeight;

	/*************** I/O ******************/  

	public final void loadFromResource(String s) {
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(s));
			load(dis);
			dis.close();
		} catch(Exception e) {e.printStackTrace();}
		System.gc();
	}

	public final void load(DataInputStream dis) {              
		try {
			// The flags word chooses the layout: 0x400 means fixed-size raw frames, 0x80000 a
			// per-frame size table, and 0x200000 two-byte frame lengths instead of one-byte ones.
			flags = GameCanvas.readInt32(dis);
			readHeader(dis);
			if((flags & 0x80000) != 0) {
				frameCount = GameCanvas.readUInt16(dis);                   
				frameSizes = new byte[frameCount * 2];                    
				GameCanvas.readInto(dis, frameSizes, 0, frameSizes.length);    
			}
			frameOffsets = new int[frameCount];                    
			int offs = 0;                            

			// With three frames of lengths 10, 4 and 7 the offsets become 0, 10 and 14.
			for(int i = 0; i < frameCount; i++) {                  
				frameOffsets[i] = offs;
				if((flags & 0x400) != 0)
					
					offs += frameWidth * frameHeight;                  
				else if((flags & 0x200000) == 0)
					offs += GameCanvas.readSignedByte(dis) & 0xff;         
				else offs += GameCanvas.readSignedShort(dis); 
			}
			// Palette 0 is chosen by default; initCache later sets its own.
			setPalette(0);
		} catch(Exception e) {}
		System.gc();
	}

	/*************** drawing ******************/            

	public final void selectFrame(int i) {
		if((flags & 0x400) != 0) { 
			curWidth = frameWidth; curHeight = frameHeight;
		} else {
			// frameSizes holds width, height pairs, so frame 3 uses bytes 6 and 7.
			i <<= 1;
			curWidth = frameSizes[i] & 0xff;                               
			curHeight = frameSizes[i+1] & 0xff;   
		}
	}
	public final void clear() {
		pixelData = null;                                     
		frameOffsets = null;                                  
		palettes = null;  
	}

	private void decodeFrame(int frame, int pixelCount) {      

		if(pixelCount > scratch.length) pixels = new int[pixelCount];
		else pixels = scratch;
		int i = 0;                              
		int[] pal = palettes[paletteIndex];                  
		int offs = frameOffsets[frame];                      
		try {
			if((flags & 0x400) != 0) {                           
				// Both counters start one below, so the pre-increments read the first pixel at the
				// frame's offset.
				i--; offs--;                                         
				while(++i < pixelCount)                              
					pixels[i] = pal[pixelData[++offs] & 0xff];   
			} 
			else {
				// run-length encoded: high bits hold the run length, low bits the color index
				while (i < pixelCount) {             
					// With indexShift 4, the byte 0x35 gives a run of 3 pixels of color 5.
					int rep = (pixelData[offs] & 0xff) >> indexShift; 
					int pix = pal[pixelData[offs++] & indexMask];
					while(--rep >= 0)
						pixels[i++] = pix;            
				}
			}
		} catch(Exception e) {}
	}


	public final boolean setPalette(int i) {                        
		paletteIndex = i;
		return true;
	}

	private void readHeader(DataInputStream dis) {            
		try {
			if((flags & 0x400) != 0) {                
				frameWidth = GameCanvas.readSignedByte(dis) & 0xff;                         
				frameHeight = GameCanvas.readSignedByte(dis) & 0xff;                        
				frameCount = GameCanvas.readUInt16(dis);                   
			} 
			else {
				indexShift = GameCanvas.readSignedByte(dis) & 0xff;                     
				indexMask = 0xff >> (8 - indexShift);  
			}
			int pixelCount = GameCanvas.readInt32(dis);
			palettes = new int[GameCanvas.readSignedByte(dis) & 0xff][];
			int colorCount = GameCanvas.readSignedByte(dis) & 0xff;
			for(int i = 0; i < palettes.length; i++) {               
				palettes[i] = new int[colorCount];                         
				for(int j = 0; j < colorCount; j++) {                 
					// Each 4-bit channel n becomes n * 17, so 0xF80F becomes 0xFF8800FF.
					int c = GameCanvas.readUInt16(dis);
					// expand ARGB4444 to ARGB8888
					palettes[i][j] = (((c & 0xF000) >>> 12) * 0x11111100 & 0xff000000)
							|(((c & 0x0F00) >>> 8) * 0x00111100 & 0x00ff0000)
							|(((c & 0x00F0) >>> 4) * 0x00001100 & 0x0000ff00)
							| ((c & 0x000F)*17);              
				} 
			}
			pixelData = new byte[pixelCount];                                
			GameCanvas.readInto(dis, pixelData, 0, pixelCount);                        
		} catch(Exception e) {}
		System.gc();
	}

	/*************** image caching ******************/ 

	public final void initCache(int c, int cs) {                       
		try {
			// Only the first call allocates images; later calls return at once and keep the
			// existing cache.
			if(images != null) return;               
			images = new Image[palettes.length * frameCount];    
			paletteIndex = -1;
			setPalette(c);                                    
			// A size of 0 decodes every frame up front with palette c into slots 0 to frameCount -
			// 1; otherwise drawFrame decodes frames lazily.
			if(cs == 0) {                                         
				int i, width, height;              

				for(i = 0; i < frameCount; i++) {            

					selectFrame(i);
					width = curWidth; height = curHeight;
					if(width <= 0 || height <= 0) continue;
					decodeFrame(i, width * height);
					images[i] = Image.createRGBImage(pixels, width, height, true);
				}
			} else {                                              
				cacheSize = cs;
				cacheKeys = new int[cacheSize];                            
				for(int i = 0; i < cacheSize; i++) cacheKeys[i] = -1;
			}
		}
		catch (Exception e) {}
	}

	public final void drawFrame(Graphics g, int i, int x, int y, int mode, int anchor) {
		// A frame outside the set, or a call while no palette is set, draws nothing; images must
		// already exist from initCache.
		if(i >= frameCount || paletteIndex < 0) return;
		selectFrame(i);
		int width = curWidth,height = curHeight; 

		if(width <= 0 || height <= 0) return;
		// With 10 frames, palette 2 and frame 3 the slot is 23, and 23 % 10 recovers frame 3 for
		// decoding.
		int index = i + frameCount * paletteIndex;                     

		if(images[index] == null) {                                    
			// Keys hold index << 16, and -1 in an unused slot. Slots are reused round-robin and
			// drop the image they held: with size 4, the fifth new image evicts the first. With no
			// cache (size 0), an image decoded here is kept.
			if(cacheSize > 0) {
				if(cacheKeys[cacheCursor] >= 0)                                
					images[cacheKeys[cacheCursor] >> 16] = null;           
				cacheKeys[cacheCursor] = index << 16;                              
				cacheKeys[cacheCursor] += 0x100;                                
				cacheCursor = (cacheCursor + 1) % cacheSize;                       
			}
			decodeFrame(index % frameCount, width * height);                   
			images[index] = Image.createRGBImage(pixels, width, height, true);
		}
		GameCanvas.gfx.setClip(x, y, 240, 320);
		// Anchor 20 is TOP | LEFT in MIDP Graphics, so x, y is the image's top-left corner.
		g.drawRegion(images[index], 0, 0, width, height, mode, x, y, 20);
		g.setClip(0,0, 240, 320);
		// Dropping the reference lets an oversized buffer be collected, while scratch itself is
		// kept.
		pixels = null;                                              
	}
}
