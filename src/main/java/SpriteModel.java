/*
 * Holds one sprite model: part sizes, per-frame piece lists with two collision boxes each,
 * animations made of frame and duration pairs, and anchor offsets. readModel fills every table
 * from a stream in one fixed order. Sprite reads the animation, box and anchor tables as it runs.
 * drawParts builds a frame from its pieces, drawing each piece through the attached FrameSet when
 * one is set and otherwise from the sheet image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteModel
{
	public boolean compact;
	public short[] partCoords;
	public short[] partBoxes;
	public byte[] partSizes;
	public short[] partStart;
	public byte[] partIndices;
	public byte[] frameCounts;
	public byte[][] frameData;
	public byte[] frameExtras;
	public short[] anchors;
	
	public Image sheet; 
	
	public FrameSet frameSet;                          

	public static int[] modelFlags;
	public static long[] scratchLongs;
	public int version;

	public final void readModel(DataInputStream dis, int size) throws Exception {
		version = GameCanvas.readInt32(dis);
		GameCanvas.readUInt16(dis);
		int modelSetCount = GameCanvas.readUInt16(dis);
		partCoords = new short[modelSetCount * 2];
		
		        // compact is always true here, so each part entry is a width, height pair.
		        compact = true;                                                 
		int depth = compact ? 2 : 4;                                            
		for(int j = 0; j < modelSetCount; j++)
			for(int n = 0; n < depth; n++)
				partCoords[j * depth + n] = GameCanvas.readSignedShort(dis);
		int spriteCount = GameCanvas.readUInt16(dis);
		// Eight shorts per frame: box 0, then box 1, each as left, top, right, bottom.
		partBoxes = new short[spriteCount * 2 * 4];
		partSizes = new byte[spriteCount];
		partStart = new short[spriteCount];
		short offs = 0;
		// Four bytes per piece across all frames; partStart and partSizes locate each frame's run
		// of pieces.
		partIndices = new byte[GameCanvas.readUInt16(dis) * 4];
		for(int j = 0; j < spriteCount; j++)
		{ 
			byte flags = GameCanvas.readUnsignedByte(dis);
			byte pieceCount = GameCanvas.readUnsignedByte(dis);
			
			partSizes[j] = pieceCount;
			partStart[j] = offs;                                          
			
			for(int i = offs * 4, p = 4 * pieceCount; --p >= 0;) partIndices[i++] = GameCanvas.readSignedByte(dis);
			offs += pieceCount;                                    
			// Box 0 is present when flag bit 0x80 is set and box 1 when 0x40 is set; an absent box
			// stays all zero.
			if((flags & 0x80) != 0)                                             
			{
				partBoxes[j * 8 + 0] = GameCanvas.readSignedByte(dis); 
				partBoxes[j * 8 + 1] = GameCanvas.readSignedByte(dis); 
				partBoxes[j * 8 + 2] = GameCanvas.readSignedByte(dis); 
				partBoxes[j * 8 + 3] = GameCanvas.readSignedByte(dis); 
			}
			if((flags & 0x40) != 0)                                             
			{
				partBoxes[j * 8 + 4 + 0] = GameCanvas.readSignedByte(dis); 
				partBoxes[j * 8 + 4 + 1] = GameCanvas.readSignedByte(dis); 
				partBoxes[j * 8 + 4 + 2] = GameCanvas.readSignedByte(dis); 
				partBoxes[j * 8 + 4 + 3] = GameCanvas.readSignedByte(dis); 
			}
		}
		int idCount = GameCanvas.readUInt16(dis);
		frameCounts = new byte[idCount];
		frameData = new byte[idCount][];
		frameExtras = new byte[idCount];
		for(int j = 0; j < idCount; j++)
		{
			// Each animation stores frame id, duration byte pairs and then one byte selecting its
			// anchor row; a read failure leaves the rest of that animation zero.
			byte frameSlots = GameCanvas.readUnsignedByte(dis);
			
			frameCounts[j] = frameSlots;
			frameData[j] = new byte[frameSlots * 2];
			try
			{
				GameCanvas.readInto(dis, frameData[j], 0, frameSlots * 2);
				frameExtras[j] = GameCanvas.readUnsignedByte(dis);
			} catch(Exception e) {}
		}
		int count = GameCanvas.readUnsignedByte(dis);
		// The stored count is one less than the number of anchor rows.
		count++;
		anchors = new short[count * 4];
		for(int j = 0; j < count; j++)
		{
			anchors[j*4 + 0] = GameCanvas.readSignedShort(dis); 
			anchors[j*4 + 1] = GameCanvas.readSignedShort(dis); 
			anchors[j*4 + 2] = GameCanvas.readSignedShort(dis);
			anchors[j*4 + 3] = GameCanvas.readSignedShort(dis); 
		}

	}

	public final void drawParts(int palette, int frame, int x, int y, boolean flipX, boolean flipY) {
		byte[] idxs = partIndices;                       
		int i = partStart[frame]*4;
		int end = i + (partSizes[frame] * 4);                     
		while(i < end)
		{
			int highByte = i + 1;
			// A piece is four bytes: the id's low byte, a byte whose top 2 bits are the transform
			// and low 6 bits the id's high bits, then signed x and y offsets.
			int transform = (idxs[highByte] & 0xff) >> 6;               
			int imageX = 0, imageY = 0, imageW = 0, imageH = 0;
			int refFrame = 0, partId = 0;
			
			                                               
			int offsX = x + idxs[i + 2];                   
			int offsY = y + idxs[i + 3];
			if(compact)
			{
				// A high byte of 0x41 and a low byte of 0x02 give transform 1 and part 258, so
				// refFrame is 516.
				refFrame = (((idxs[highByte] & 0x3f) << 8) + (idxs[i] & 0xff)) << 1; 
				imageW = partCoords[refFrame];
				imageH = partCoords[refFrame + 1];
			}
			else
			{
				partId = (idxs[i] & 0xff) << 2;                                        
				imageX = partCoords[partId];
				imageY = partCoords[partId + 1];
				imageW = partCoords[partId + 2];   
				imageH = partCoords[partId + 3];   
			}
			
			// Transform values follow MIDP Sprite: 0 none, 1 TRANS_MIRROR_ROT180 (vertical flip),
			// 2 TRANS_MIRROR, 3 TRANS_ROT180; a sprite flip toggles the matching bit and mirrors
			// the offset.
			if(flipX) {transform ^= 2; offsX = x - idxs[i+2];} // hflip
			if(flipY) {transform ^= 1; offsY = y - idxs[i+3];} // vflip
			// A mirrored piece is shifted back by its size, so it covers the span on the other
			// side of the anchor point.
			if((transform & 2) != 0) offsX -= imageW; // hflip
			if((transform & 1) != 0) offsY -= imageH; // vflip
			int px1 = offsX, py1 = offsY, px2 = offsX + imageW, py2 = offsY + imageH;  // clip to the screen
			// Only the right and bottom edges are clipped, to 240 and 320; the px2 and py2 test
			// skips a piece lying wholly left of or above the screen.
			if(px2 > 240) px2 = 240;
			if(py2 > 320) py2 = 320;
			int tx = px2 - px1, ty = py2 - py1;
			if( px2 > 0 && py2 > 0 && 
					tx > 0 && ty > 0)
			{
				GameCanvas.gfx.setClip(px1, py1, tx, ty);
				if (frameSet!= null)
				{
					// Part ids index the FrameSet's frames directly, with the sprite's palette
					// chosen first.
					frameSet.setPalette(palette);
					if(compact)
						frameSet.drawFrame(GameCanvas.gfx, refFrame >> 1, offsX, offsY, transform, 20);
					else
						frameSet.drawFrame(GameCanvas.gfx, partId >> 2, offsX, offsY, transform, 20);
				}
				else GameCanvas.gfx.drawRegion(sheet, imageX,imageY,imageW,imageH, transform, offsX, offsY, 0|20);
				GameCanvas.gfx.setClip(0,0, 240, 320);
			}    
			i += 4; 
		} 
	} 
}
