package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

/**HUD text element  */
public class TextElement extends SceneNode
{
	/**
	 * input supplies the mouse position for hover tests; null turns hovering off. text starts as
	 * an empty string so the equals checks in accept never meet null from construction.
	 */
	public TextElement(Damageable par)
	{
		super();
		this.input = par;
		this.boundingBox = new BoundingBox();
		this.boundingBox.reset();
		this.text = "";
	}
	
	protected Damageable input;
	
	/**
	 * scene node copy
	 */
	@Override
	public SceneNode createClone(SceneNode parent, int oldId, int newId)
	{
		// The copy shares the same input as this element.
		TextElement n = new TextElement(this.input);
		this.copyInto(n, parent, oldId, newId);
		return n;
	}
	
	/**
	 * frame cycle callback
	 */
	@Override
	public void accept(RenderContext renderer)
	{
		// Bounds are recomputed every frame. keepAspect may shrink r below, and that smaller width
		// is then used for text wrapping and as the cache key.
		Rect r = this.getBounds(renderer);
		boolean isHovered = false;
		
		if (this.input!=null)
		{
			if (this.hoverable)
			{
				int x = this.input.getPointerX();
				int y = this.input.getPointerY();
				// The hover test includes all four edges, so a point on the right or bottom border
				// counts as inside.
				if ((r.x<=x)&&(r.y<=y))
				{
					if ((r.x+r.width>=x)&&(r.y+r.height>=y))
					{
						isHovered = true;
					}
				}
			}			
		}
		
		// The hover color replaces the background color; only one fill is drawn.
		if ((isHovered)&&(this.hasHoverColor)) renderer.fillRectangle(r.x, r.y, r.width, r.height, this.hoverColor);
		else
		if (this.hasBackground)
			renderer.fillRectangle(r.x, r.y, r.width, r.height, this.backgroundColor);
		
		Texture renderTexture = this.image;
		// hoverImage is used only when useHoverImage is also set.
		if ((isHovered)&&(this.hoverImage!=null)&&(this.useHoverImage)) renderTexture = this.hoverImage;
		
		if (renderTexture!=null)
		{
			renderer.setTexture(renderTexture);
			
			int imgWidth = renderTexture.getWidth();
			int imgHeight = renderTexture.getHeight();
			
			if (!this.keepAspect)
				renderer.drawImage(r.x, r.y, r.width, r.height, renderTexture, null, 1, 1);
			else
			if (imgWidth!=0)
			if (imgHeight!=0)
			if (r.height!=0)
			if (r.width!=0)
			{
				// Fit to the width first, then shrink both sides if the result is too tall.
				// Example: a 200x100 image in a 300x100 rect gives 300x150, which is scaled by
				// 100/150 to 200x100.
				int newWidth = r.width;
				int newHeight = (int)((float)imgHeight/(float)imgWidth*(float)newWidth);
				if (newHeight>r.height)
				{
					float f = (float)r.height/(float)newHeight;
					newWidth = (int)((float)newWidth*f);
					newHeight = (int)((float)newHeight*f);
				}
				r.width = newWidth;
				r.height = newHeight;
				
				renderer.drawImage(r.x, r.y, r.width, r.height, renderTexture, null, 1, 1);
			}
		}
		
		if ((this.hasText)&&(this.fontSpec!=null)&&(!this.text.equals("")))
		{				
				// The rendered text is cached as a texture. It is rebuilt only when the text, font
				// spec or width changes.
				boolean recreateTexture = this.cachedTexture==null;
				if (!recreateTexture)
					recreateTexture = (!this.cachedText.equals(this.text))||(!this.cachedFont.equals(this.fontSpec))||(this.cachedWidth!=r.width);
				
				if (recreateTexture)
				{
					this.releaseTextures(renderer);
					
					int[] fontSize = new int[1];
					fontSize[0] = 10;
					boolean[] isItalic = new boolean[1];
					boolean[] isBold = new boolean[1];
					
					// parseFont always overwrites fontSize[0] because the array is non-null, so
					// the 10 set above never survives.
					String fontName = TextElement.parseFont(this.fontSpec, fontSize, isItalic, isBold);
					
					Paint paint = new Paint();
			        
			        int style = 0;
			        if ((isBold[0])&&(isItalic[0])) style = Typeface.BOLD_ITALIC;			        	
			        else if (isBold[0]) style = Typeface.BOLD;
			        else if (isItalic[0]) style = Typeface.ITALIC;			        
			        paint.setTypeface(Typeface.create(fontName, style));			        
			        paint.setTextSize(fontSize[0]);
			        paint.setAntiAlias(true);
			        
			        // Line height is the font size in pixels, not a measured metric.
			        float textHeight = fontSize[0];
				    
				    Bitmap renderedFont = null;
				    
				    if (this.alignment==2) //multi line
				    {
				    	ArrayList lines = new ArrayList();
				    	TextElement.wrapText(lines, r.width, this.text, paint);
				    	
				    	int lineHeight = (int)textHeight;
				    	int numLines = lines.size();			    	
				    	// An empty line list or a zero size, such as font size 0 from a bad spec,
				    	// leaves renderedFont null, so nothing is cached or drawn.
				    	if ((lineHeight*numLines>0)&&(r.width>0))
				    	{
				    		renderedFont = Bitmap.createBitmap(r.width, lineHeight*numLines, Bitmap.Config.ARGB_4444);
				    	
				    		Canvas renderedFontCanvas = new Canvas(renderedFont);
				    		// Text is drawn in white so drawTintedImage can color it with color or
				    		// hoverTextColor.
				    		paint.setARGB(255, 255, 255, 255);
				    		
				    		int h = 0;
				    		for (int i=0; i<lines.size(); i++)
				    		{
				    			// Each line's baseline sits at the bottom of its own row.
				    			renderedFontCanvas.drawText((String)lines.get(i), 0.0f, h+lineHeight, paint);
				    			h+=lineHeight;
				    		}
				    	}
				    }
				    else
				    {			    	
			        	float textWidth = paint.measureText(this.text);
				    	
			        	if ((textWidth>=1)&&(textHeight>=1))			        	
			        	{
						    renderedFont = Bitmap.createBitmap((int)Math.ceil(textWidth), (int)Math.ceil(textHeight), Bitmap.Config.ARGB_4444);
						    
						    Canvas renderedFontCanvas = new Canvas(renderedFont);
						    paint.setARGB(255, 255, 255, 255);
						    renderedFontCanvas.drawText(this.text, 0.0f, textHeight, paint);
					    }
				    }
				    
				    if (renderedFont!=null)
				    {
				    	this.cachedTexture = renderer.createTexture(renderedFont);
				    	// The hover texture is the same texture, so hovering only changes the
				    	// tint.
				    	this.cachedHoverTexture = this.cachedTexture;
				    	
						this.cachedText = this.text;
						this.cachedFont = this.fontSpec;
						this.cachedWidth = r.width;						
						
						// The bitmap is recycled right after createTexture, so the texture must
						// not keep referring to it.
						renderedFont.recycle();
				    }
				}
				
				int col = this.color;
				Texture renderedCanvasTexture = this.cachedTexture;
				
				if (isHovered)
				{
					if (this.cachedHoverTexture!=null)
						renderedCanvasTexture = this.cachedHoverTexture;
					col = this.hoverTextColor;					
				}
				
				 if (renderedCanvasTexture!=null)
				 {
					int renderedWidth = renderedCanvasTexture.originalWidth;
					int renderedHeight = renderedCanvasTexture.originalHeight;
				
				    // Alignment 1 centers the texture in the bounds using its original size. Any
				    // other value draws it at the top-left corner.
				    if (this.alignment==1)
				   		renderer.drawTintedImage((float)r.x+((float)r.width-(float)renderedWidth*1.0f)/2.0f, (float)r.y+((float)r.height-(float)renderedHeight*1.0f)/2.0f, renderedWidth, renderedHeight, renderedCanvasTexture, col);
				    else		
				    	renderer.drawTintedImage(r.x, r.y, renderedWidth, renderedHeight, renderedCanvasTexture, col);
				 }
		}
		else
		{
			// With no text to draw, any cached textures are dropped.
			this.releaseTextures(renderer);
		}
	}
	
	/**
	 * parses the CopperCube font definition (i.e. "#fnt_11;1;Arial;normal;normal")
	 * into font name, size, italic and bold values
	 * 
	 * @param cubeFontSpec the CopperCube font specification
	 * @param returnFontSize the converted font size (scaled by Settings.scaleX)
	 * @param returnIsItalic is this font italic 
	 * @param returnIsBold is this font bold
	 * @return the font name
	 */
	private static String parseFont(String cubeFontSpec, int[] returnFontSize, boolean[] returnIsItalic, boolean[] returnIsBold)
	{		
		// The "#fnt_" prefix is optional. Field 0 is the size (0 if it is not an integer), field 1
		// is ignored, field 2 is the font name, field 3 sets italic if it contains "italic", and
		// field 4 sets bold if it contains "bold". Example: "#fnt_11;1;Arial;normal;bold" with
		// Settings.scaleX 2 gives size 22, bold.
		if (cubeFontSpec.indexOf("#fnt_")==0)
			cubeFontSpec = cubeFontSpec.substring(5);
			
		String pSpec[] = cubeFontSpec.split(";", 10);
		int sizeBase = 12;
		String fontName = "Arial";
		boolean italic = false;
		boolean bold = false;
		
		for (int i=0; i<pSpec.length; i++)
		{
			String pValue = String.valueOf(pSpec[i]);
			String pv = pValue.toLowerCase();
			
			if (i==0)
			{
				sizeBase = 0;
				try { sizeBase = Integer.parseInt(pv); }
				catch (Exception e) {}
			}
			else if (i==2) fontName = pValue;
			else if (i==3) { if (pv.indexOf("italic")!=-1) italic = true; }
			else if (i==4) { if (pv.indexOf("bold")!=-1) bold = true; }
		}
		
		if (returnFontSize!=null)
			returnFontSize[0] = (int)(Settings.scaleX*sizeBase);
		if (returnIsItalic!=null)
			returnIsItalic[0] = italic;
		if (returnIsBold!=null)
			returnIsBold[0] = bold;
		
		return fontName;
	}
	
	/**
	 * wraps the passed text for the given line width, resulting text is put into the passed lines array
	 * 
	 * @param lines an empty result list, this array will be filled
	 * @param layoutWidth the maximum width
	 * @param text the text to wrap
	 * @param paint the used paint (fonts)
	 */
	private static void wrapText(ArrayList lines, int layoutWidth, String text, Paint paint)
	{
		String line = "";
		String word = "";
		String spaces = "";
		
		int length = text.length();
		
		// Six pixels of the layout width are kept free as a margin.
		layoutWidth-=6;
		
		int pixelCount = 0;
		
		for (int i=0; i<length; i++)
		{
		    char c = text.charAt(i);
		    boolean lineBreak = false;
		    
		    if (c == '\r')
		    {
		        // A \r\n pair is collapsed so it yields a single break. A lone \r or \n also
		        // breaks the line, and each is then treated as a space.
		        if (i + 1 < length && text.charAt(i + 1) == '\n')
		        {
		            text = text.substring(0, i).concat(text.substring(i + 2));
		            length--;
		        }
		        
		        lineBreak = true;
            	c = ' ';
		    }
		    else if (c == '\n')
		    {
		    	lineBreak = true;
		    	c = ' ';
		    }
		    
		    // Words end at a space, a NUL, a line break or the last character. On the last
		    // character the pending word is flushed, and the character itself goes through spaces
		    // into the final line without being measured.
		    if ((c != ' ') && (c != 0) && (i != length-1))
		    {
		    	word = word.concat(""+c);
		    }
		    else
		    {
		        if (word.length()!=0)
		        {
			        int spb = (int)paint.measureText(spaces);
			        int bb = (int)paint.measureText(word);
			        // A word that would overflow starts a new line and drops the spaces before it.
			        // A word wider than the layout is never split. If the first word already
			        // overflows, an empty first line is added.
			        if ((pixelCount+bb+spb) > layoutWidth)
			        {
			        	lines.add(line);
			        	pixelCount = bb;
			        }
			        else
			        {
			        	word = line.concat(spaces).concat(word);
			        	pixelCount+=bb+spb;
			        }
			        
			        line = word;
			        spaces = "";
			        word = "";
		        }
		        
		        spaces = spaces.concat(""+c);
		        
		        if (lineBreak)
	            {           
	                // A forced break keeps the trailing space produced by the line-break
	                // character.
	                lines.add(line.concat(spaces).concat(word));
	                line = "";
	                word = "";
	                spaces = "";
	                pixelCount = 0;
	            }
		    }
		}
		// The last line is always added, so an empty text yields one empty line.
		lines.add(line.concat(spaces).concat(word));
	}
	

	
	private void releaseTextures(RenderContext modeCat)
	{
		// Both fields are cleared afterwards so the next frame rebuilds the text texture.
		modeCat.deleteTexture(this.cachedTexture);
		modeCat.deleteTexture(this.cachedHoverTexture);
		this.cachedTexture = null;
		this.cachedHoverTexture = null; 
	}
	
	protected Texture cachedTexture = null;
	protected Texture cachedHoverTexture = null;
	protected String cachedText = "";
	protected String cachedFont = "";
	protected int cachedWidth = -1;
	
	/** text layout (1=centered, 2=multi line) */
	public int alignment;
	/** font definition in the CopperCube manner "#fnt_size;...;name;italic;bold" */
	public String fontSpec;
	
	/** text color */
	public int color;	
	/** is this object used for picking */
	public boolean hoverable, selectable;
	/** is there a different color used at hover state */
	public boolean hasHoverColor;
	
	/** the hover color */ 
	public int hoverColor;
	/** the text color used at hover state */
	public int hoverTextColor;
	
	/** should be used the hoverImage on hover or only the text colors should be changed */
	public boolean useHoverImage;
	
	/** are there fixed bounds, non relative to the screen */
	public boolean boundsFixed;
	/** the fixed x position */
	public int fixedX;
	/** the fixed y position */
	public int fixedY;
	/** the fixed width */
	public int fixedWidth;
	/** the fixed height */
	public int fixedHeight;
	
	/** x position relative to the screen width */
	public float relX;
	/** y position relative to the screen height */
	public float relY;
	/** width relative to the screen width */
	public float relWidth;
	/** height relative to the screen height */
	public float relHeight;
	
	/** does this element have a background color */
	public boolean hasBackground;
	/** the background color */
	public int backgroundColor;
	
	/** the image, may be null */
	public Texture image;
	/** the image used on hover */
	public Texture hoverImage;
	/** should the aspect ratio of the image be retained ? */
	public boolean keepAspect;
	
	/** is there a text to render */
	public boolean hasText;
	/** the text to render */
	public String text;
	
	/** Sets the text value, also copies the value into "hasText" */
	public final void setText(String text)
	{
		this.text = text;
		this.hasText = text!=null && text!="";
	}

	public boolean isClickable()
	{
		return false;
	}
	
	public BoundingBox boundingBox;
	
	@Override
	public final BoundingBox getBoundingBox() { return boundingBox; }
	
	@Override
	public final void render(SceneManager manager)
	{
		if (this.visible)
		{
			// Queued on layer 4 before the children render.
			manager.addToLayer(this, 4);		
			super.render(manager);
		}
	}
	
	public final Rect getBounds(RenderContext rc)
	{
		Rect r = new Rect();
		
		if (this.boundsFixed)
		{
			// Fixed bounds ignore the screen size.
			r.x = this.fixedX;
			r.y = this.fixedY;
			r.width = this.fixedWidth;
			r.height = this.fixedHeight;
		}
		else
		{
			// Relative bounds scale with the renderer size; e.g. relX 0.25 on an 800 pixel wide
			// screen gives x 200. Without a renderer, r is returned as constructed.
			if (rc==null)
				rc = this.renderContext.getRenderer();
			
			if (rc!=null)
			{
				int screenWidth = rc.getWidth();
				int screenHeight = rc.getHeight();
				
				r.x = (int)((float)screenWidth*this.relX);
				r.y = (int)((float)screenHeight*this.relY);
				r.width = (int)((float)screenWidth*this.relWidth);
				r.height = (int)((float)screenHeight*this.relHeight);
			}
		}
		
		return r;
	}	
}
