package com.pelnotra;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Builds the bar bitmaps for ColorPickerDialog. Every bar is 192 columns by 20 rows, both scaled
 * by the density factor.
 */
public class ColorPickerView{

	/** The number of colors that we compute **/
	int nbColors;
	/** The step between each colors **/
	int divider;
	/** The paint for the view instance **/
	Paint pView;
	/** The Hue colors tab for generating the hue seekbar **/
	int[] hueBarColors;
	/** The current Hue of the view instance **/
	float cHue;
	/** The current color of the view instance **/
	int cColor;
	/** The delta color between each column **/
	int dColor;
	/** x coordinate **/ 
	int cX;
	/** y coordinate **/
	int cY;
	/** Scale factor **/
	float scale;
	/** Density pixel per pixel **/
	int dppix;
	/** Density picel per hpixel **/
	int dphpix;
	/** Saturation bitmap **/
	Bitmap satBar;
	/** Value bitmap **/
	Bitmap valBar;
	/** Main color **/
	int[] mainColors;

	ColorPickerView(int color, float scalefactor){

		scale = scalefactor;
		// compute the 192 different colors for the hue bar
		nbColors = 192;
		// divider is 32, so 256/divider is an integer step of 8. Each loop below runs i = 0, 8,
		// ..., 248 for 32 entries, and the six loops fill all 192 slots.
		divider = nbColors/6;
		mainColors = new int[256*256];
		hueBarColors = new int[nbColors];
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		cHue = hsv[0];
		cColor = color;

		// fill the hue array
		int ind = 0;
		for(float i = 0 ; i < 256 ; i+=(256/divider)){
			hueBarColors[ind] = Color.rgb(255, 0, (int) i);
			ind++;
		}
		for(float i = 0 ; i < 256 ; i+=(256/divider)){
			hueBarColors[ind] = Color.rgb(255-(int)i, 0, 255);
			ind++;
		}
		for(float i = 0 ; i < 256 ; i+=(256/divider)){
			hueBarColors[ind] = Color.rgb(0, (int)i, 255);
			ind++;
		}
		for(float i = 0 ; i < 256 ; i+=(256/divider)){
			hueBarColors[ind] = Color.rgb(0, 255, 255-(int)i);
			ind++;
		}
		for(float i = 0 ; i < 256 ; i+=(256/divider)){
			hueBarColors[ind] = Color.rgb((int)i, 255, 0);
			ind++;
		}
		for(float i = 0 ; i < 256 ; i+=(256/divider)){
			hueBarColors[ind] = Color.rgb(255, 255-(int)i, 0);
			ind++;
		}

		// compute the needed dp, each pixel is one dp long
		dppix = (int) ((nbColors * scale)+0.5f);
		dphpix = (int) ((20 * scale)+0.5f);

		// With scale 1.5 both bitmaps are 288 by 30 pixels. They are reused by every createSatBar
		// and createValBar call.
		satBar = Bitmap.createBitmap(dppix, dphpix, Bitmap.Config.RGB_565);
		valBar = Bitmap.createBitmap(dppix, dphpix, Bitmap.Config.RGB_565);
	}

	public Bitmap createHueBar(){

		int[] pixels = new int[dppix*dphpix];
		int index = 0;
		int pix;
		Bitmap HueBar = Bitmap.createBitmap(dppix, dphpix, Bitmap.Config.RGB_565);

		for(int x = 0 ; x < dppix ; x++){
			// Maps each pixel column back to one of the 192 hue entries. The -0.5 offset and
			// truncation keep the last column below index 192.
			pix = (int)((x-0.5f)/scale);
			for(int ind = 0 ; ind < dphpix ; ind++){
				// The loops fill column by column into a row-major array: row ind, column index,
				// stride dppix.
				pixels[(dppix*ind)+index] = hueBarColors[pix];
			}
			index++;
		}

		HueBar.setPixels(pixels, 0, dppix, 0, 0, dppix, dphpix);

		return HueBar;
	}
	
	public Bitmap createSatBar(float r, float g, float b){

		int[] pixels = new int[dppix*dphpix];
		int index = 0;
		int color;
		float red, blue, green;
		Bitmap SatBar;
		
		for(int x = 0 ; x < dppix ; x++){
			// Saturation (Lighter more and more ?)
			if(r < 255){
				// Same formula as ComputeSatColor, spread over the bar width: white at the left,
				// nearing the color at the right.
				red = (r+((dppix-x)*255/dppix)*((255-r)/255));
			}else{
				red = 255;
			}
			if(g < 255){
				green = (g+((dppix-x)*255/dppix)*((255-g)/255));
			}else{
				green = 255;
			}
			if(b < 255){
				blue = (b+((dppix-x)*255/dppix)*((255-b)/255));
			}else{
				blue = 255;
			}
			color = Color.rgb((int)red, (int)green, (int)blue);
			for(int ind = 0 ; ind < dphpix ; ind++){
				pixels[(dppix*ind)+index] = color;
			}
			index++;
		}

		// Overwrites and returns the same satBar bitmap each time, so a bitmap returned earlier
		// changes too.
		satBar.setPixels(pixels, 0, dppix, 0, 0, dppix, dphpix);

		SatBar = satBar;
		return SatBar;
	}
	
	public Bitmap createValBar(float r, float g, float b){

		int[] pixels = new int[dppix*dphpix];
		int index = 0;
		int color;
		float red, blue, green;
		Bitmap ValBar;
		
		for(int x = 0 ; x < dppix ; x++){
			// Value (Darker more and more ?)
			if(r > 0){
				// Black at the left, nearing the color at the right.
				red = (r-((dppix-x)*255/dppix)*(r/255));
			}else{
				red = 0;
			}
			if(g > 0){
				green = (g-((dppix-x)*255/dppix)*(g/255));
			}else{
				green = 0;
			}
			if(b > 0){
				blue = (b-((dppix-x)*255/dppix)*(b/255));
			}else{
				blue = 0;
			}
			color = Color.rgb((int)red, (int)green, (int)blue);
			for(int ind = 0 ; ind < dphpix ; ind++){
				pixels[(dppix*ind)+index] = color;
			}
			index++;
		}

		valBar.setPixels(pixels, 0, dppix, 0, 0, dppix, dphpix);

		ValBar = valBar;
		return ValBar;
	}

	public Bitmap createGrayScaleBar(){

		int[] pixels = new int[dppix*dphpix];
		int index = 0;
		Bitmap GrayScaleBar = Bitmap.createBitmap(dppix, dphpix, Bitmap.Config.RGB_565);
		int pix;
		
		
		for(int x = 0 ; x < dppix ; x++){
			// Integer division gives black at column 0 and just under white at the last column.
			float val = (255*x)/dppix;
			pix = Color.rgb((int)val, (int)val, (int)val);
			for(int ind = 0 ; ind < dphpix ; ind++){
				pixels[(dppix*ind)+index] = pix;
			}
			index++;
		}
		
		GrayScaleBar.setPixels(pixels, 0, dppix, 0, 0, dppix, dphpix);
		
		return GrayScaleBar;
	}
}
