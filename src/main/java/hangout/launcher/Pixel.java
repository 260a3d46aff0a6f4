package hangout.launcher;

import java.awt.Color;
import java.awt.Graphics;
import java.text.Normalizer;
import java.util.Locale;

/** The screen's bitmap text and panels: 5x7-pixel glyphs, each pixel a scale x scale square. */
final class Pixel {
	private Pixel(){}
	/**
	 * Glyph i of CHARS is rows 7*i..7*i+6 of ROWS. Each row is one base-32 digit whose five bits
	 * are its pixels, the highest bit leftmost.
	 */
	static final String CHARS="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"'()+,-./:=?_%";
	static final String ROWS="EHHVHHHUHHUHHUEHGGGHESIHHHISVGGUGGVVGGUGGGEHGNHHFHHHVHHHE44444E72222ICHIKOKIHGGGGGGVHRLLHHHHHPLJHHEHHHHHEUHHUGGGEHHHLIDUHHUKIHFGGE11UV444444HHHHHHEHHHHHA4HHHLLLAHHA4AHHHHHA444V1248GVEHJLPHE4C4444EEH1248VV2421HE26AIV22VGU11HE68GUHHEV124888EHHEHHEEHHF12C4444404AAA0000448000024888428422248044V4400000C48000V00000000CC01248G00CC0CC000V0V00EH12404000000VOP248J3";

	/** Lowercase is drawn as uppercase and accents are dropped, so ó is drawn as O and ñ as N. */
	static void text(Graphics g,String s,int x,int y,int scale,Color color){ g.setColor(color); var plain=Normalizer.normalize(s.toUpperCase(Locale.ROOT),Normalizer.Form.NFD).replaceAll("\\p{M}","");
		for(int i=0;i<plain.length();i++){ int glyph=CHARS.indexOf(plain.charAt(i)); if(glyph>=0) for(int row=0;row<7;row++){ int bits=Character.digit(ROWS.charAt(glyph*7+row),32); for(int col=0;col<5;col++) if((bits>>(4-col)&1)!=0) g.fillRect(x+i*6*scale+col*scale,y+row*scale,scale,scale); } }
	}
	static void center(Graphics g,String s,int x,int y,int scale,Color color){ text(g,s,x-(s.length()*6*scale-scale)/2,y,scale,color); }
	static void panel(Graphics g,int x,int y,int w,int h,Color fill,Color border){ g.setColor(fill); g.fillRect(x,y,w,h); g.setColor(border); g.drawRect(x,y,w-1,h-1); }
}
