import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private static final void drawStageInfo(boolean mode) {
		int j=0;
		openResource("/k");
		if(1024==screenMode && finished) {
			if(!hasLoaded) backgroundImage=loadSprite(20183, 2316);
		} else switch(cupType) {
			default: break;
			case 0:
				if(256==screenMode) {
					setFrameImage(5208,1270,69,259,mode);
					j=256;
				} else {
					setFrameImage(17397,1251,71,363,mode);
					j=0|0x4000;
				}
			break;
			case 1:
				if(256==screenMode) {
					setFrameImage(3768,1440,64,254,mode);
					j=512;
				} else {
					setFrameImage(18648,1535,70,361,mode);
					j=0|0x8000;
				}
			break;
			case 2:
				j=1;
				setFrameImage(11125,926,63,95,mode);
			break;
			case 3:
				j=2;
				setFrameImage(12051,1088,62,94,mode);
			break;
			case 4:
				j=64;
				setFrameImage(9001,852,72,431,mode);
			break;
			case 5:
				j=128;
				setFrameImage(9853,1272,73,432,mode);
			break;
			case 6: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
			case 7: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
			case 8: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
			case 9: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
		}
		// Cups 6 to 9 give m of 0 to 3, so cup 7 sets bit 0x8 or 0x800. The compound assignment
		// narrows to short, putting 0x8000 in the sign bit, and buildSaveData stores both bytes.
		if(mode) saveChecksum|=j;
		releaseData();
	}

	private static final void selectTitleIndex() {
		switch(screenMode) {
			case 256: centerX=147; return;
			case 512: centerX=146; return;
			case 1024: centerX=148; return;
			case 2048: centerX=149; return;
			// Modes not listed map to 275.
			default: centerX=275; return;
		}
	}

	private static final void copyTab(int dst, int src) {
            // A new array, so later edits to this tab leave cardStats unchanged.
            boardState[dst]=new int[5];
            for(int k=0;k<5;k++) boardState[dst][k]=cardStats[src*5+k];
            itemNames[dst<<1]=defaultLabels[src<<1];
            itemNames[(dst<<1)+1]=defaultLabels[(src<<1)+1];
            buildTabIcon(dst);
	}
        
	private static void buildTabIcon(int index) {
		if(null==glyphImages) glyphImages=new Image[2];
		// 17x11 leaves a 15x9 interior inside the one-pixel border, exactly one 9-pixel row of the
		// strip.
		glyphImages[index]=createBorderedImage(gaugeImage,boardState[index][1],17,11,9);
	}
        
	public static final Image createBorderedImage(Image image, int row, int width, int height, int rowHeight) {
		Image img=Image.createImage(width,height);
		Graphics g=img.getGraphics();
		// Shifts the strip up so only the chosen row shows. 20 is TOP|LEFT.
		g.drawImage(image,1,1+row*-rowHeight,20);
		g.setColor(7829367);
		g.drawRect(0,0,width-1,height-1);
		return img;
	}

	public static final void loadTables() {
		openResource("/r");
		loadData(0,808);
		closeResource();
		byte c=0;
		columnWeights=new byte[20];
		currentProfile=new byte[30];
		int s=0;
		int m=0;
		int b=0;
		// each of the 10 entries is three profile bytes followed by one weight byte
		while(b<10) {
			if(m==0) {
				int p=b*3;
				currentProfile[p++]=resourceBytes[s++];
				currentProfile[p++]=resourceBytes[s++];
				currentProfile[p]=resourceBytes[s++];
				m=1;
				continue;
			}
			columnWeights[b]=resourceBytes[s++];
			// The upper half holds running start offsets, so weights 3 and 2 give offsets 0 and 3.
			// Each unit owns 32 bytes of packedLevelC.
			columnWeights[b+10]=c;
			c+=columnWeights[b];
			b++;
			m=0;
		}
		int length;
		packedLevelC=new byte[length=c<<5];
		for(int i=0;i!=length;) packedLevelC[i++]=resourceBytes[s++];
		releaseData();
	}
	
	public static final int getTileWeight(int tile) {
		// Tiles with bit 0x1000 keep their group in bits 8-11 and variant in bits 6-7; other tiles
		// use bits 2-5 and 0-1. The result is the group's start offset plus the variant, so tile 9
		// gives columnWeights[12]+1.
		if((tile&0x1000)!=0) return columnWeights[(tile>>8&0xf)+10]+(tile>>6&3);
		else return columnWeights[(tile>>2&0xf)+10]+(tile&3);
	}

	private static final int[] buildAnimFrames(int set) {
		// Three header values, then ten triples of x, y and a power-of-two flag. Only 30 bytes of
		// the 32-byte block are read.
		int[] frames=new int[33];
		int t=getTileWeight(boardState[set][2]);
		int pos=0;
		frames[pos++]=-34;
		frames[pos++]=0;
		frames[pos++]=1;
		t<<=5;
		for(int i=1;i<11;i++) {
			// This is (b*37+64)>>7, a rounded scale, because the shift binds looser than the
			// addition. A byte of 10 becomes 3.
			frames[pos++]=packedLevelC[t++]*37+64>>7;
			frames[pos++]=packedLevelC[t++]*24+64>>7;
			frames[pos++]=1<<packedLevelC[t++];
		}
		return frames;
	}

	private static final void layoutMenuItem(int menuIndex, int textIndex, int l, int m, int o, boolean isTitle) {
		// Each item uses seven ints: text index, x, y, anchor, total text height, clip top and
		// clip height. drawWrappedText reads slot 1 as x.
		menuIndex*=7;
		menuItems[menuIndex]=textIndex;
		menuItems[menuIndex+4]=measureLines(strings[textIndex]);
		menuItems[menuIndex+5]=l+1;
		int layoutStyle;
		int textColor;
		if(textIndex!=229&&textIndex!=233) {
			layoutStyle=1;
			textColor=88;
		} else {
			layoutStyle=4;
			textColor=10;
		}
		if(o>1) {
			menuItems[menuIndex+1]=textColor;
			for(int i=1;i<o;i++)
				menuItems[menuIndex+4]+=8+measureLines(strings[textIndex+i]);
			// Text taller than the box is top-aligned one pixel inside it and scrolls. Otherwise
			// it is centred in the box, which a title shrinks to text height plus 10.
			if(menuItems[menuIndex+4]>m) {
				animPhase=m;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+1;
			} else {
				if(isTitle) animPhase=menuItems[menuIndex+4]+10;
				else animPhase=m;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+(animPhase-menuItems[menuIndex+4]>>1);
			}
			menuItems[menuIndex+3]=0x10|layoutStyle;
		} else {
			menuItems[menuIndex+1]=textColor;
			if(menuItems[menuIndex+4]>m) {
				animPhase=m;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+1;
				menuItems[menuIndex+3]=17;
			} else {
				if(isTitle) animPhase=menuItems[menuIndex+4]+10;
				else animPhase=m;
				menuItems[menuIndex+2]=l+(animPhase>>1);
				menuItems[menuIndex+3]=2|layoutStyle;
			}
		}
		menuItems[menuIndex+6]=animPhase-1;
		// Scrolling waits 30 calls, and this counter is shared by all items.
		delayTicks=30;
	}

	private static final void scrollMenuItem(int index) {
		index*=7;
		if(menuItems[index+4]>menuItems[index+6]) {
			if(0==delayTicks) {
				int s=menuItems[index+2];
				s--;
				// Text moves up one pixel per call. Once its bottom rises above the box top, it
				// restarts from the box bottom.
				if(s+menuItems[index+4]<menuItems[index+5]+1) s=menuItems[index+5]+menuItems[index+6];
				menuItems[index+2]=s;
			} else delayTicks--;
		}
	}

	private static final void initPaths() {
		loadTables();
		boardHash[0]=buildAnimFrames(0);
		boardHash[1]=buildAnimFrames(1);
	}

	private static final void loadStageImage() {
		openResource("/k");
		// Bit colWidth of saveChecksum, as set by drawStageInfo, chooses this stage's image.
		// Without it a fixed default is used.
		if((saveChecksum&1<<colWidth)!=0) backgroundImage=loadSprite(fieldSizes[colWidth][0],fieldSizes[colWidth][1]);
		else backgroundImage=loadSprite(22499,212);
		releaseData();
	}

	public static final boolean processInput(boolean mode) {
		if(8==screenMode) {
			if(mode) {
				// Only the side whose index equals the low two bits of delayTicks can be moving.
				if(playerIndex==(GameState.delayTicks&3)) 
				switch(locationIndex) {
					default: isMoving=true; break;
					// Cases 1 to 3 need scores[0] of at least locationIndex+1. Case 4 needs a lead of
					// three.
					case 1: isMoving=locationIndex-1+2<=GameState.scores[0]; break;
					case 2: isMoving=locationIndex-1+2<=GameState.scores[0]; break;
					case 3: isMoving=locationIndex-1+2<=GameState.scores[0]; break;
					case 4: isMoving=3<=GameState.scores[0]-GameState.scores[1]; break;
				} else isMoving=false;
				setNextState(85);
				return true;
			} if(conditionIndex<GameState.elapsed) {
				isMoving=false;
				setNextState(85);
				return true;
		}	}
		return false;
	}
		
	private static final void buildKeyMap(byte[] out, int bufferIndex, int length) {
		loadData(bufferIndex,length);
		for(int i=0;i<out.length;i++)out[i]=-1;
		// This builds an inverse table: each byte maps to its position and unlisted bytes to -1. A
		// repeated byte keeps its last position.
		for(int i=0;i<length;i++)out[resourceBytes[i]&0xFF]=(byte)i;
	}

	public static final void setRenderer(AnimatedSprite sprite, byte[] charMap) {
		currentFont=sprite;
		GameCanvas.charMap=charMap;
		lineHeight=sprite.getDefaultPixel(0,0);
	}

	public static final int getCharWidth(char c) {
		return currentFont.getPixelInRow(0,charMap[c]);
	}

	public static final int measureText(String string) {
		if(null==string) return 0;
		int l;
		if(0==(l=string.length())) return 0;
		char[] chars=new char[l];
		string.getChars(0,l,chars,0);
		int w=0;
		for(int i=l;i-->0;) {
			char c;
                        if(' '==(c=chars[i])||'|'==c) w+=4;
			else {
				byte b;
				if(-1==(b=charMap[c])) b=charMap[90];
				w+=currentFont.getPixelInRow(0,b);
		}	}
		// Glyphs advance by their width minus one, so neighbours share a column, as in drawText.
		// Unmapped characters take the width of 'Z'.
		return w-(l-1);
	}

	private static final String[] loadStrings(char file, int length) {
		String[] strings=new String[length];
		DataInputStream is=new DataInputStream(MusicMidlet.canvas.getClass().getResourceAsStream("/"+file));
		int v=0;
		for(int i=0;i<length;i++) {
			try {
				strings[i]=is.readUTF();
				if(i==165) v=1;
			} catch(Throwable t){
				// Any read failure, including fewer than length entries, returns null rather than
				// a partial table.
				return null;
		}	}
		try {
			if(v==1) {
				// entry 165 is replaced by the localized text, wrapped to the screen width
				String lan;
				// Unknown language indices fall back to English.
				switch(cursorState[4]) {
					case 0: lan="gmg_en.txt"; break;
					case 1: lan="gmg_fr.txt"; break;
					case 2: lan="gmg_de.txt"; break;
					case 3: lan="gmg_es.txt"; break;
					case 4: lan="gmg_it.txt"; break;
					case 5: lan="gmg_pt.txt"; break;
					default: lan="gmg_en.txt"; break;
				}
				String text;
				measureText(text=new DataInputStream(MusicMidlet.canvas.getClass().getResourceAsStream("/"+lan)).readUTF());
				// The font is switched first so the wrap below measures with this font.
				setRenderer(config,decodeTableA);
				String string=text.trim();
				if(string.indexOf('|',0)>-1) {
					// Source line breaks are dropped and the text is rewrapped.
					string=string.replace('|',' ');
				}
				int l=string.length();
				int lineWidth=0;
				String result="";
				int end;
				for(int start=0;start<l;start=end+1) {
					end=string.indexOf(' ',start);
					boolean last;
					if(end==-1) {
						last=true;
						end=l;
					} else {
						last=false;
					}
					String word="";
					if(start>=0&&end<=string.length()&&start<=end) {
						word=string.substring(start,end);
					}
					int wordWidth=measureText(word);
					if(lineWidth>0) {
						if(lineWidth+wordWidth+5<163) {
							result=result+" ";
							lineWidth+=5;
						} else {
							result=result+"|";
							lineWidth=0;
							// words too long for one line are split, the rest is read again
							if(wordWidth+5>=163) {
								// Only these listed words are split. Moving end back makes the
								// next pass start at the remainder, such as "schaft" after
								// "Weltmeister-".
								if(word.equals("Weltmeisterschaft")) {
									word="Weltmeister-";
									end-=7;
								}
								if(word.equals("Mittelfeldspielern")) {
									word="Mittelfeld-";
									end-=9;
								}
								if(word.equals("ausschlaggebender")) {
									word="ausschlagge-";
									end-=7;
								}
								if(word.equals("Au\u00c3\u0178enverteidigern")) {
									word="Au\u00c3\u0178envertei-";
									end-=7;
								}
							}
						}
					}
					result=result+word;
					if(last) {
						result=result+"|";
						lineWidth=0;
					} else {
						lineWidth+=wordWidth;
					}
				}
				// Drops the '|' that the last word appended.
				strings[165]=result.substring(0,result.length()-1);
			}
			return strings;
		} catch(Throwable t){
			return strings;
		}
	}

	private static final int countSegments(String string, char delimiter) {
		int count=0;
		int k=0;
		do {
			// Only '|' is counted, whatever delimiter is passed. The result is separators plus
			// one, so an empty string is one line.
			k=string.indexOf('|',k);
			count++;
			if(k!=-1) k++;
		} while(k!=-1);
		return count;
	}
	
	public static final int measureLines(String string) {
		// Lines are 4 pixels apart with no gap after the last: three lines of height 10 give
		// 3*14-4=38.
		return (countSegments(string,'|')*(lineHeight+4))-4;
	}

	private static final String wrapText(StringBuffer buffer, int maxwidth) {
		int l=buffer.length();
		int s=0;
		int i0=l;
		for(int i1=1;l!=i1;i1++) {
			if(' '==buffer.charAt(i1)) i0=i1;
			// Once the current line passes 158 pixels, the last space seen becomes '|'.
			if(158<measureText(buffer.toString().substring(s,i1+1))){
				buffer.setCharAt(i0,'|');
				s=i0+1;
		}	}
		return buffer.toString();
	}
	
	private static final void layoutMenuEntry(int index) {
		int baseIndex=index*7;
		String text=strings[menuItems[baseIndex]];
		drawWrappedText(text,'|',menuItems[baseIndex+1],menuItems[baseIndex+2],menuItems[baseIndex+3],index);
	}

	public static final void drawWrappedText(String text, char delimiter, int x, int y, int anchor, int menuIndex) {
		int lines=countSegments(text,'|');
		int size_w=text.length();
		int o=0;
		// Vertical centring (0x42) or bottom anchoring (0x20) applies to the whole block, with 4
		// pixels between lines.
		if((anchor&0x42)!=0) y-=lines*lineHeight+(lines-1<<2)>>1;
		else if((anchor&0x20)!=0) y-=lines*lineHeight+(lines-1<<2);
		// & binds before ^, so this clears bits 0x32 and keeps the horizontal bits. Each line is
		// then drawn top-anchored.
		int style=anchor^anchor&0x32;
		int clipY;
		int clipH;
		if(menuIndex==-1) {
			clipY=0;
			clipH=208;
		} else {
			int base=menuIndex*7;
			clipY=menuItems[base+5];
			clipH=menuItems[base+6];
		}
		graphics.setClip(0,clipY,176,clipH);
		int i;
		for(;o<size_w&&y<clipY+clipH;o=i+1,y+=lineHeight+4) {
			if(-1==(i=text.indexOf('|',o)))i=size_w;
			// Lines above the clip are skipped but still advance y. The loop stops once y passes
			// the clip bottom.
			if(y+lineHeight>=clipY)
			drawText(text.substring(o,i),x,y,style|0x10);
		}
		// Restore the full 176x208 clip so later drawing is not cut to this box.
		graphics.setClip(0,0,176,208);
	}

	public static final void drawText(String string, int x, int y, int style) {
		int string_l=string.length();
		char[] chars=new char[string_l];
		int[][] tmp=new int[string_l][2];
		string.getChars(0,string_l,chars,0);
		int w=0;
		for(int i=0;i<string_l;i++)
			if(' '==chars[i]||'|'==chars[i]) {
				tmp[i][0]=-1;
				tmp[i][1]=4;
				w+=4;
			} else {
				if(-1==(tmp[i][0]=charMap[chars[i]&0xFF])) tmp[i][0]=charMap[90];
				tmp[i][1]=currentFont.getPixelInRow(0,tmp[i][0]);
				w+=tmp[i][1];
			}
		int mw=w-(string_l-1);
		if(0!=(style&0x42)) y-=lineHeight>>1;
		else if(0!=(style&0x20)) y-=lineHeight;
		if(0!=(style&1)) x-=mw>>1;
		else if(0!=(style&0x8)) x-=mw;
		for(int j=0;j<string_l;j++){
			if(-1!=tmp[j][0]) {
				AnimatedSprite sprite=currentFont;
				sprite.frame=tmp[j][0];
				sprite.pixelOffset=sprite.baseOffset+sprite.frame*(4*sprite.frameCount);
				currentFont.draw(x,y,0,false);
			}
			x+=tmp[j][1]-1;
		}
	}
        
	private static final byte[] buildSaveData() {
		// The first four bytes hold the hash of the MIDlet-Version property, big-endian.
		int v=midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] result=new byte[21];
		result[0]=(byte)(v>>24);
		result[1]=(byte)(v>>16);
		result[2]=(byte)(v>>8);
		result[3]=(byte)v;
		result[4]=saveVersion;
		result[5]=(byte)cursorState[4];
		// Packs cursorState[10] into bit 0, [8] into bit 1, [2] into bits 2-3 and [0] from bit 4.
		// Values 1,0,2,1 give 25; wider values would overlap.
		result[6]=(byte)(cursorState[10]+(cursorState[8]<<1)+(cursorState[2]<<2)+(cursorState[0]<<4));
		result[7]=stateByte;
		result[8]=difficulty3;
		result[9]=(byte)unlockFlags;
		result[10]=flagBits;
		result[11]=(byte)(cupSaveSize>>8);
		result[12]=(byte)cupSaveSize;
		result[13]=(byte)(leagueSaveSize>>8);
		result[14]=(byte)leagueSaveSize;
		result[15]=(byte)(superCupSaveSize>>8);
		result[16]=(byte)superCupSaveSize;
		result[17]=(byte)(clSaveSize>>8);
		result[18]=(byte)clSaveSize;
		result[19]=(byte)(saveChecksum>>8);
		result[20]=(byte)saveChecksum;
		return result;
	}

	public static final void saveSettings() {
		saveRecordData("cnf",buildSaveData(),21);
	}

	private static final void savePlayerData() {
		byte[] data=new byte[262];
		data[0]=(byte)currentLevel;
		data[1]=(byte)(headerValue>>8);
		data[2]=(byte)headerValue;
		int pscore=boardState[playerIndex][3];
		// The score is stored as 24 bits big-endian, and higher bits are dropped.
		data[3]=(byte)(pscore>>16);
		data[4]=(byte)(pscore>>8);
		data[5]=(byte)pscore;
		int q=6;
		// names follow the 16 three-byte positions, each prefixed by its length
		int off=54;
		for(int i=0;i<16;i++) {
			int k=fixedPositions[i];
			data[q++]=(byte)(k>>16);
			data[q++]=(byte)(k>>8);
			data[q++]=(byte)k;
			int len;
			if(null!=fixedNames[i]) {
				byte[] bs=fixedNames[i].getBytes();
				len=bs.length;
				data[off++]=(byte)len;
				System.arraycopy(bs,0,data,off,len);
			} else {
				off++;
				len=0;
			}
			off+=len;
		}
		saveRecordData("et",data,262);
		// The flag is set only after the record is written, then persisted with the settings.
		flagBits|=0x20;
		saveSettings();
	}

	private static final void deleteSaveData() {
		flagBits&=~0x20;
		unlockFlags&=~0x4;
		String fn="et";
		try {
			RecordStore.deleteRecordStore(fn);
		} catch(Throwable t) {}
		saveSettings();
	}
        
	private static final byte[] readBannerData(boolean changeGoal) {
		byte[] teams=new byte[5*5];
		openResource("/m");
		loadData(1290,911);
		closeResource();
		itemCount=resourceBytes[levelOffsets[0]]&255;
		int curPos=levelOffsets[0]+1;
		openResource("/o");
		loadExtraData(0,23180);
		closeResource();
		int[] ts=new int[5];
		int[] ds=new int[5];
		for(int i=0;i<5;i++) ds[i]=FixedMath.random(itemCount);
		int index=0;
		for(int i=0;i<itemCount;i++) {
			for(int m=0;m<5;m++) {
				if(ds[m]==i) {
					ts[index++]=((resourceBytes[curPos++]&255)<<8)|(resourceBytes[curPos++]&255);
		}	}	}
		releaseData();
		int i=0;
		// Five records of five bytes: index, a 16-bit value, then a 16-bit threshold from
		// timeRecordValues or scoreRecordValues depending on changeGoal.
		for(int j=0;j<5;j++) {
			teams[i]=(byte)j;
			teams[i+1]=(byte)(ts[j]>>8);
			teams[i+2]=(byte)ts[j];
			if(changeGoal){
				teams[i+3]=(byte)(timeRecordValues[j]>>8);
				teams[i+4]=(byte)timeRecordValues[j];
			} else {
				teams[i+3]=(byte)(scoreRecordValues[j]>>8);
				teams[i+4]=(byte)scoreRecordValues[j];
			}
			i+=5;
		}
		return teams;
	}

}
