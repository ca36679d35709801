package com.pelnotra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Builds an AlertDialog with hue, saturation, value and grayscale bars for one color of the
 * player's layout. The color is stored only when Ok is pressed.
 */
public class ColorPickerDialog {

	/** reference to the layout **/
	private View v;
	/** Context for the view **/
	private Context ctx;
	/** the seekbar for the hue component **/
	private ImageView hueBar;
	/** the seekbar for the saturation component **/
	private ImageView satBar;
	/** the seekbar for the value component **/
	private ImageView valBar;
	/** The seekbar for the grayscale **/
	private ImageView grayscaleBar;
	/** The view for the current color **/
	private ImageView currentColor;
	/** last color that is selected on the hue axis **/
	private int referenceColor;
	/** the color after modification on the hue axis **/
	private int hueColor;
	/** the color after modification on the saturation axis **/
	private int satColor;
	/** the color after modification on the value axis **/
	private int valColor;
	/** The color of the current grayscale **/
	private int grayscaleColor;
	/** The current color that is computed by the application **/
	private int color;
	/** The title of the dialog **/
	private String dialogTitle;
	/** an instance of ColorPickerView for helping in bitmap creation **/
	private ColorPickerView colorPicker;
	/** Scale for screen density adjustment **/
	private float scale;
	/** What part of the layout should be notify for changes ?? **/
	private int layoutPart;

	/**
	 * Constructor for the class
	 *
	 * @param context the context for the view
	 */
	public ColorPickerDialog(Context context, View view, String title,
			int viewToMod, float sc) {

		// viewToMod picks the layout part, 0 to 4 as in the switches below. Each bar is
		// round(192*sc) pixels wide.
		ctx = context;
		v = view;
		layoutPart = viewToMod;
		dialogTitle = title;
		scale = sc;

	}

	/**
	 * Builds the color picker dialog for the chosen layout part.
	 *
	 * @return the dialog, ready to be shown
	 */
	public AlertDialog getColorPickerDialog(){

		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// create the view from the ColorPickerView XML layout
		final View layout = inflater.inflate(R.layout.colorpickerview,
				(ViewGroup) v.findViewById(R.id.colorpick_root));

		// Get the alert builder
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		// Set the layout for the dialog
		builder.setView(layout);

		// The dialog is created before the buttons are added so that the button listeners can
		// capture it and close it.
		final AlertDialog colorpickerdiag = builder.create();

		//initialize the container for the current color
		currentColor = (ImageView) layout.findViewById(R.id.currentcolor);

		// initalize the variables responsible for the different seekbar
		hueBar = (ImageView) layout.findViewById(R.id.huebar);
		satBar = (ImageView) layout.findViewById(R.id.satbar);
		valBar = (ImageView) layout.findViewById(R.id.valbar);
		grayscaleBar = (ImageView) layout.findViewById(R.id.grayscalebar);

		// Get the color we want to modify and put it in color
		switch (layoutPart) {
		// Part numbers 0 to 4 must match the switch in the Ok listener. Any other value leaves
		// color as it was, and Ok then stores nothing.
		case 0:
			color = MusicPlayer.getBG1();
			break;
		case 1:
			color = MusicPlayer.getTXT1();
			break;
		case 2:
			color = MusicPlayer.getTXT1S();
			break;
		case 3:
			color = MusicPlayer.getTXT2();
			break;
		case 4:
			color = MusicPlayer.getTXT3();
			break;
		default:
			break;
		}

		// Initially the color is the same
		currentColor.setBackgroundColor(color);
		// The hue and the reference used by the saturation and value bars both start from the
		// stored color.
		referenceColor = color;
		hueColor = color;

		colorPicker = new ColorPickerView(color,scale);

		hueBar.setImageBitmap(colorPicker.createHueBar());
		grayscaleBar.setImageBitmap(colorPicker.createGrayScaleBar());
		// Index 0 is alpha, so the bars take indexes 1 to 3 (red, green, blue).
		float[] colortb = decompColor(color);
		satBar.setImageBitmap(colorPicker.createSatBar(colortb[1], colortb[2], colortb[3]));
		valBar.setImageBitmap(colorPicker.createValBar(colortb[1], colortb[2], colortb[3]));

		hueBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Maps the touch to 0..192 whatever the density. With scale 1.5 the bar is 288 px,
				// and x = 144 gives 144*192/288 = 96. Touches outside the bar give values out of
				// range and are ignored.
				int progress = (((int)ev.getX()*192)/(int)((scale*192)+0.5f));
				if((progress >= 0)&&(progress <= 192)){
					hueColor = computeHueColor(progress);
					float[] colortb = decompColor(hueColor);
					satBar.setImageBitmap(colorPicker.createSatBar(colortb[1], colortb[2], colortb[3]));
					valBar.setImageBitmap(colorPicker.createValBar(colortb[1], colortb[2], colortb[3]));
					currentColor.setBackgroundColor(hueColor);
					color = hueColor;
					// Picking a hue resets the reference, so later saturation and value touches
					// start from this hue.
					referenceColor = hueColor;
				}
				// Returning true consumes the gesture, so move events keep arriving while
				// dragging.
				return true;
			}
		});

		satBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int progress = (((int)ev.getX()*192)/(int)((scale*192)+0.5f));
				if((progress >= 0)&&(progress <= 192)){
					// Computed from referenceColor, not from color, so saturation and value do not
					// stack. The last of the two bars touched decides the color.
					satColor = ComputeSatColor(progress);
					currentColor.setBackgroundColor(satColor);
					color = satColor;
				}
				return true;
			}
		});

		valBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int progress = (((int)ev.getX()*192)/(int)((scale*192)+0.5f));
				if((progress >= 0)&&(progress <= 192)){
					valColor = ComputeValColor(progress);
					currentColor.setBackgroundColor(valColor);
					color = valColor;
				}
				return true;
			}
		});
		
		grayscaleBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int progress = (((int)ev.getX()*192)/(int)((scale*192)+0.5f));
				if((progress >= 0)&&(progress <= 192)){
					grayscaleColor = ComputeGrayScale(progress);
					float[] colortb = decompColor(grayscaleColor);
					satBar.setImageBitmap(colorPicker.createSatBar(colortb[1], colortb[2], colortb[3]));
					valBar.setImageBitmap(colorPicker.createValBar(colortb[1], colortb[2], colortb[3]));
					currentColor.setBackgroundColor(grayscaleColor);
					color = grayscaleColor;
					// Gray becomes the new reference, and the saturation and value bars are
					// redrawn from it.
					referenceColor = grayscaleColor;
				}
				return true;
			}
		});

		// The Cancel Button
		colorpickerdiag.setButton2(ctx.getResources().getString(R.string.Cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Nothing is stored, so the edits held in color are dropped.
				colorpickerdiag.cancel();
			}
		});

		// The Ok Button
		colorpickerdiag.setButton(ctx.getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Store the color for the chosen layout part
				switch (layoutPart) {
				case 0:
					MusicPlayer.setBG1(color);
					break;
				case 1:
					MusicPlayer.setTXT1(color);
					break;
				case 2:
					MusicPlayer.setTXT1S(color);
					break;
				case 3:
					MusicPlayer.setTXT2(color);
					break;
				case 4:
					MusicPlayer.setTXT3(color);
					break;
				default:
					break;
				}

				// The editor menu is flagged only on Ok, after the color has been stored.
				ColorEditorMenu.setColorHasChanged();
				colorpickerdiag.cancel();
			}
		});

		colorpickerdiag.setTitle(dialogTitle);

		return colorpickerdiag;
	}

	/**
	 * Maps a position on the hue bar (0..192) to a fully saturated color.
	 *
	 * @param prog position on the bar
	 * @return the color
	 */
	private int computeHueColor(int prog){
		int color;

		// Six 32-step segments: red to magenta, to blue, to cyan, to green, to yellow, and back to
		// red. prog 48 gives rgb(255-16*255/32 = 128, 0, 255). prog 192 lands in the last segment
		// and gives pure red again.
		if(prog < 32){
			color = Color.rgb(255,0,(prog*255/32));
		}else{
			if(prog < 64){
				color = Color.rgb(255-((prog-32)*255/32), 0, 255);
			}else{
				if(prog < 96){
					color = Color.rgb(0,((prog-64)*255/32),255);
				}else{
					if(prog < 128){
						color = Color.rgb(0,255,255-((prog-96)*255/32));
					}else{
						if(prog < 160){
							color = Color.rgb(((prog-128)*255/32),255,0);
						}else{
							color = Color.rgb(255,255-((prog-160)*255/32),0);
						}
					}
				}
			}
		}

		return color;
	}

	/**
	 * Lightens the reference color according to the position on the saturation bar.
	 *
	 * @param prog position on the bar
	 * @return the color
	 */
	private int ComputeSatColor(int prog){
		float[] colortb = decompColor(referenceColor);
		int color;

		int r,g,b;

		if(colortb[1] < 255){
			// Moves each channel toward 255 by (192-prog)/192 of its gap, so prog 0 gives white
			// and prog 192 the reference. A channel of 100 at prog 96 becomes 100 + 127*(155/255)
			// = 177. Channels already at 255 stay there.
			r = (int) (colortb[1]+((192-prog)*255/192)*((255-colortb[1])/255));
		}else{
			r = 255;
		}
		if(colortb[2] < 255){
			g = (int) (colortb[2]+((192-prog)*255/192)*((255-colortb[2])/255));
		}else{
			g = 255;
		}
		if(colortb[3] < 255){
			b = (int) (colortb[3]+((192-prog)*255/192)*((255-colortb[3])/255));
		}else{
			b = 255;
		}
		color = Color.rgb(r, g, b);

		return color;
	}

	/**
	 * Darkens the reference color according to the position on the value bar.
	 *
	 * @param prog position on the bar
	 * @return the color
	 */
	private int ComputeValColor(int prog){
		float[] colortb = decompColor(referenceColor);
		int color;

		int r,g,b;

		if(colortb[1] > 0){
			// Scales each channel down by (192-prog)/192, so prog 0 gives black and prog 192 the
			// reference. A channel of 200 at prog 96 becomes 200 - 127*(200/255) = 100.
			r = (int) (colortb[1]-((192-prog)*255/192)*(colortb[1]/255));
		}else{
			r = 0;
		}
		if(colortb[2] > 0){
			g = (int) (colortb[2]-((192-prog)*255/192)*(colortb[2]/255));
		}else{
			g = 0;
		}
		if(colortb[3] > 0){
			b = (int) (colortb[3]-((192-prog)*255/192)*(colortb[3]/255));
		}else{
			b = 0;
		}
		color = Color.rgb(r, g, b);

		return color;
	}
	
	/**
	 * Maps a position on the grayscale bar to a gray color.
	 *
	 * @param prog position on the bar
	 * @return the color
	 */
	private int ComputeGrayScale(int prog){
		int color;

		int r,g,b;
		
		// prog 0 gives black, 96 gives 127 and 192 gives white (255).
		r = (255*prog)/192;
		g = (255*prog)/192;
		b = (255*prog)/192;
		color = Color.rgb(r, g, b);

		return color;
	}

	/**
	 * Splits a color into its alpha, red, green and blue components.
	 *
	 * @param color the color to split
	 * @return the components, alpha first
	 */
	private float[] decompColor(int color){
		// Parses the eight hex digits of the ARGB value, so the color must have an alpha of at
		// least 0x10. The result is {alpha, red, green, blue} as floats from 0 to 255.
		float[] colortb = {
				Integer.parseInt(Integer.toHexString
						(color).substring(0, 2),16),
						Integer.parseInt(Integer.toHexString
								(color).substring(2, 4),16),
								Integer.parseInt(Integer.toHexString
										(color).substring(4, 6),16),
										Integer.parseInt(Integer.toHexString
												(color).substring(6, 8),16)};
		return colortb;
	}

}
