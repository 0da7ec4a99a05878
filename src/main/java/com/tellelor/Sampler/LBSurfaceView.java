/*
 * Embeds a native storybook engine in an OpenGL ES 1.x view. The constructor copies bundled web
 * assets into the app files directory, starts a background download of two text files, initialises
 * native code, then rewrites several HTML and CSS pages scaled to the player size. createBuffer
 * allocates a paletted texture buffer; the Renderer uploads it on frames where jniTrylockSurface
 * grants the lock, and otherwise requests another frame. Touch, key and lifecycle events are
 * forwarded to native methods. Private callbacks post action messages to the activity's Handler.
 */
package com.tellelor.Sampler;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class LBSurfaceView extends GLSurfaceView
{
	/**
	 * Loads libJNI before any native method of this class can be called; every jni* declaration
	 * below resolves against it.
	 */
	static 
	{
		System.loadLibrary("JNI");
	}
	
	//Application context.
	private Context m_context = null;
	
	/**
	 * Player size in pixels, passed to jniOnCreate; the page builders divide these by 1024 and 768
	 * to get horizontal and vertical scale factors.
	 */
	int playerWidth = 0;
	int playerHeight = 0;
	
	/**
	 * Drawable size given to createBuffer. onSurfaceChanged divides by these, so createBuffer has
	 * to set them first for the quad coordinates to be finite.
	 */
	private int m_surfaceWidth;
	private int m_surfaceHeight;
	/**
	 * Equal to the surface size when NPOT textures are reported, otherwise each side rounded up to
	 * a power of two.
	 */
	private int m_textureWidth;
	private int m_textureHeight;
	/**
	 * Byte length of m_textureBuffer: 1024 palette bytes plus one index byte per texel.
	 */
	private int m_textureSize;
	private int m_textureId;
	/**
	 * Set by onSurfaceCreated from the GL extension string; it stays false until then, so
	 * createBuffer rounds to powers of two if it runs first.
	 */
	private boolean m_textureNpot;
	private ByteBuffer m_textureBuffer;
	/**
	 * Passed to glColor4f for red, green and blue; with GL_MODULATE it scales every texel's
	 * brightness.
	 */
	private float m_textureColor;
	/**
	 * Last MotionEvent action seen, used to detect a DOWN that arrives without a preceding UP.
	 */
	int m_action;
	/**
	 * Receives every action message; while it is null the native callbacks drop their messages.
	 */
	private Handler lbActivityHandler = null;
			
	/**
	 * Class constructor.
	 * @param context Application context.
	 * @param pWidth player width
	 * @param pHeight player height
	 */
	public LBSurfaceView(Context context, int pWidth, int pHeight)
	{
		super(context);
		m_context = context;
		playerWidth = pWidth;
		playerHeight = pHeight;
		// Makes GLSurfaceView check glGetError after GL calls and throw when an error is reported.
		setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		// false asks for a config without a depth buffer.
		setEGLConfigChooser(false);
		setFocusableInTouchMode(true);
		setRenderer(new Renderer());
		// Frames are drawn only when requestRender is called, which updateFrame and updateColor
		// do; this has to follow setRenderer.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);		
		
		AssetManager assets = m_context.getAssets();
		File files = m_context.getFilesDir();        		
		String cachePath = files.getAbsolutePath();
		
		// Assets must be in the cache before resizeWebviewsInCache reads lbs.css from it. The
		// download started next runs on a background thread and may finish at any later point.
		copyAssetFilesToCache(assets, cachePath);
		updateDynamicAssetsInCache(cachePath);
		
		//Invoke the native initializer.
		int error = jniOnCreate(assets, cachePath, pWidth, pHeight); 
		// A nonzero native init code aborts construction with an Error whose message is that code.
		if (error != 0)	
			throw new Error(Integer.toString(error));
			
		m_view = this;

		//resizing css and html files
		resizeWebviewsInCache(cachePath);  
		// These builders call native getters, so they rely on jniOnCreate having succeeded above;
		// each returns quietly if its asset cannot be read.
		createPageMenu(m_context, cachePath);
		createLanguageMenu(m_context, cachePath, getLanguageCount());
		createBooksPage(m_context, cachePath);
		createAuthorPage(m_context, cachePath);
		createPrivacyPage(m_context, cachePath);

	}
			
	private View m_view;
		
	public void setLBActivityHandler(Handler handler)
	{
		this.lbActivityHandler = handler;
	}
		
	/**
	 * Builds page_nav.html from the asset template. The text between {{ and }} is one thumbnail
	 * snippet with [filename] and [page#] placeholders, emitted once per thumbnail. For page_count
	 * 3 and jniBuildPageIndex returning 1, it emits five snippets: control, 1, 2, 3 and end. The
	 * asset must contain {{, }} and scrollContainer_height followed by a ;, otherwise substring
	 * throws out of the constructor.
	 */
	private void createPageMenu(Context context, String cachePath)
	{			
		Resources resources = getResources();
		String page_nav_content = "";
		try 
		{			
			InputStream inputStream = resources.getAssets().open("webcontent/page_nav.html");
			// Reads the asset in one call sized by available(); toString decodes the bytes with
			// the platform default charset.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);            
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();                
			outputStream.write(buffer);                         
			outputStream.close();                
			inputStream.close();		
			page_nav_content = outputStream.toString();					
		}
		catch (Exception ignore)
		{
			return;
		} 
		
        int templ_start = page_nav_content.indexOf("{{");
        int templ_end = page_nav_content.indexOf("}}");
         
        // Cuts off the character just before {{ along with the braces; the tail starts right after
        // }}.
        String index_first_part = page_nav_content.substring(0, templ_start -1);
        String index_last_part = page_nav_content.substring(templ_end + 2);
        String thumb_templ = page_nav_content.substring(templ_start + 2,templ_end);
        String product_prefix = jniGetProductPrefix();
        String control_thumb_filename = "control-" + product_prefix + ".jpg";
        
        String thumb_html = thumb_templ.replace("[filename]", control_thumb_filename);
        thumb_html = thumb_html.replace("[page#]", "control");

        String thumbs_html = thumb_html;
        int page_count = jniGetPageCount();         
        // Its result only decides whether the end thumbnail is appended, with 1 meaning append.
        int result = jniBuildPageIndex(page_count);
        for (int page = 1; page <= page_count; ++page)
        {
        	// Page thumbnails are named page1.bmp, page2.bmp and so on, numbered from 1.
        	String thumb_repl = "page" + String.valueOf(page) + ".bmp";
            String thumb_html1 = thumb_templ.replace("[filename]", thumb_repl);
            thumb_html1 = thumb_html1.replace("[page#]", String.valueOf(page));
            thumbs_html =  thumbs_html + thumb_html1;                	
        }            
        if (result == 1)
        {
            String end_thumb_filename = "end-" + product_prefix + ".jpg";    
            thumb_html = thumb_templ.replace("[filename]", end_thumb_filename);
            thumb_html = thumb_html.replace("[page#]", "end");
            thumbs_html =  thumbs_html +  thumb_html;                	
        }

        String index = index_first_part + thumbs_html + index_last_part;
      //Scroll container Height Calculation
        int scheight_start = index.indexOf("scrollContainer_height");
        String scheight_first_part = index.substring(0, scheight_start -1);
        String scheight_second_part = index.substring(scheight_start);
      
        int delimiter = scheight_second_part.indexOf(";");
      
         // Stops one character before the ;, so for text ending in 400px; the span ends in 400p.
         String scheight_str = scheight_second_part.substring(0,delimiter -1);
         String scheight_last_part = scheight_second_part.substring(delimiter + 1);

          // All digits in the span are joined into one number. With playerHeight 1536 the scale is
          // 2, so 400 becomes height: 800.0px; and the .0 comes from Math.floor returning a
          // double.
          int pixel = Integer.parseInt(scheight_str.replaceAll("\\D+",""));
          float vZoomScale=(playerHeight)/(float)(768);
          
          scheight_str = "height: "+ String.valueOf(Math.floor(pixel * vZoomScale)) +"px; ";
             
         
         index = scheight_first_part + scheight_str + scheight_last_part;
         
         try
         {
         	// copyAssetFilesToCache skips webcontent files named page_nav, so this built version
         	// is what lands in the cache.
         	BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/page_nav.html"));
         	out.write(index);
         	out.close();
         }
         catch (IOException e){}		

	}
	
	/**
	 * Fills the {{...}} slot of language_nav.html with the buttons jniBuildLanguageIndex builds
	 * from the enclosed template and writes the page. It then reads the page back line by line to
	 * scale its px sizes.
	 */
	private void createLanguageMenu(Context context, String cachePath, int languageCount)
	{
		//for switching language        		
		Resources resources = getResources();
		String language_nav_content = "";
		try 
		{			
			InputStream inputStream = resources.getAssets().open("webcontent/language_nav.html");
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);            
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();                
			outputStream.write(buffer);                         
			outputStream.close();                
			inputStream.close();		
			language_nav_content = outputStream.toString();
		}
		catch (Exception ignore)
		{
			return;
		} 
		        	 
        int templ_start = language_nav_content.indexOf("{{");
        int templ_end = language_nav_content.indexOf("}}");
         
        String languages_first_part = language_nav_content.substring(0, templ_start -1);
        String languages_last_part = language_nav_content.substring(templ_end + 2);
        String language_buttons_text = language_nav_content.substring(templ_start + 2,templ_end);
         
        String languages_html = jniBuildLanguageIndex(language_buttons_text);
        String languages_page = languages_first_part + languages_html + languages_last_part; 
        //resizing htmlpage for switchinglanguages
        
        try
        {
        	// This write replaces the copy made by copyAssetFilesToCache; the resize pass below
        	// reads it back from disk.
        	BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/language_nav.html"));
        	out.write(languages_page);
        	out.close();
        }
        catch (IOException e){} 
     
        try
	     {
	        //read &resize
	     	 FileInputStream fstream = new FileInputStream(cachePath + "/language_nav.html");
	         // Get the object of DataInputStream
	         DataInputStream in = new DataInputStream(fstream);
	         BufferedReader br = new BufferedReader(new InputStreamReader(in));
	         String strLine;
	         //write &resize
	         BufferedWriter bw = new BufferedWriter(new FileWriter(cachePath + "/temp.html"));
	         float hZoomScale=(playerWidth)/(float)(1024);
	         float vZoomScale=(playerHeight)/(float)(768);
	         //Read File Line By Line
	         while ((strLine = br.readLine()) != null)   {
	         
	        	 // Any line containing px is replaced with a single declaration. All of its digits
	        	 // are joined into one number, so each such line must hold a single value. A line
	        	 // naming width is scaled by playerWidth/1024, one naming height by
	        	 // playerHeight/768, and any other px line keeps its text. With playerWidth 800, a
	        	 // width line of 128px becomes width: 100.0px;.
	        	 if( strLine.contains("px") )
	        	 {  
	        		
	        			// A px line with no digits makes parseInt throw; the catch below then
	        			// leaves the unresized page in place.
	        			int pixel = Integer.parseInt(strLine.replaceAll("\\D+",""));
	        			
	        			if(strLine.contains("width"))
	        			{  
	        				strLine="width: "+ String.valueOf(Math.floor(pixel * hZoomScale)) +"px; ";
	        				Log.e("*****************************",strLine);
	        			}
	        			else if(strLine.contains("height"))
	        			{
	        				strLine="height: "+ String.valueOf(Math.floor(pixel * vZoomScale)) +"px; ";
	        				Log.e("*****************************",strLine);
	        			}
	        		
	         } 
	        	 // Lines are written without a separator, so the resized page ends up on one line.
	        	 bw.write(strLine);
	         }
	         
	         in.close();
	         bw.close();
	       br.close();
	       
	       // The old file is deleted first so temp.html can be renamed to its name.
	       File f = new File(cachePath + "/language_nav.html");
	          f.delete();
	         File tempFile = new File(cachePath + "/temp.html");
	          
	          File lbsFile = new File(cachePath +"/language_nav.html"); 
	          
	           // Replace the original file with the resized one.
	         tempFile.renameTo(lbsFile);
	     }
	     catch (Exception e)
	     {//Catch exception if any
	         System.err.println("Error: " + e.getMessage());
	     }   

	}
	
	/**
	 * Replaces the {{...}} slot of books.html with what jniGetBooksContent returns for the
	 * enclosed template and writes the result to the cache. As in the other builders, the
	 * character before {{ is dropped, and a missing {{ or }} makes substring throw.
	 */
	private void createBooksPage(Context context, String cachePath)
	{			
		Resources resources = getResources();
		String books_content = "";
		try 
		{			
			InputStream inputStream = resources.getAssets().open("webcontent/books.html");
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);            
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();                
			outputStream.write(buffer);                         
			outputStream.close();                
			inputStream.close();		
			books_content = outputStream.toString();					
		}
		catch (Exception ignore)
		{
			return;
		} 
		
        int templ_start = books_content.indexOf("{{");
        int templ_end = books_content.indexOf("}}");
         
        String index_first_part = books_content.substring(0, templ_start -1);
        String index_last_part = books_content.substring(templ_end + 2);
        String template = books_content.substring(templ_start + 2,templ_end);
        
        String template_html = jniGetBooksContent(template);
        String index = index_first_part + template_html + index_last_part;
        try
        {
        	BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/books.html"));
        	out.write(index);
        	out.close();
        }
        catch (IOException e){} 		
		
	}
	
	/**
	 * Substitutes the full text of uidata/author_specific_info.txt for every
	 * [author_specific_info] marker in author.html. If either asset fails to open, nothing is
	 * written and the copied author.html stays as it was.
	 */
	private void createAuthorPage(Context context, String cachePath)
	{
		Resources resources = getResources();
		String page_content = "";
		String author_specific_content = "";
		try 
		{			
			InputStream inputStream = resources.getAssets().open("webcontent/author.html");
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);            
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();                
			outputStream.write(buffer);                         
			outputStream.close();                
			inputStream.close();		
			page_content = outputStream.toString();
			
			inputStream = resources.getAssets().open("uidata/author_specific_info.txt");
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);            
			outputStream = new ByteArrayOutputStream();                
			outputStream.write(buffer);                         
			outputStream.close();                
			inputStream.close();		
			author_specific_content = outputStream.toString();
		}
		catch (Exception ignore)
		{
			return;
		} 
		
        String page = page_content.replace("[author_specific_info]", author_specific_content);
       
        try
        {
        	BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/author.html"));
        	out.write(page);
        	out.close();
        }
        catch (IOException e){}
	}

	/**
	 * Builds privacy.html by putting the policy text read from the APK assets in place of the
	 * {{...}} slot; the text between the braces is discarded.
	 */
	private void createPrivacyPage(Context context, String cachePath)
	{
		Resources resources = getResources();
		InputStream inputStream; byte[] buffer;
		String privacy_content = "";
		try 
		{			
			inputStream = resources.getAssets().open("webcontent/privacy.html");
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);            
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();                
			outputStream.write(buffer);                         
			outputStream.close();                
			inputStream.close();		
			privacy_content = outputStream.toString();					
		}
		catch (Exception ignore)
		{
			return;
		} 
		
        int templ_start = privacy_content.indexOf("{{");
        int templ_end = privacy_content.indexOf("}}");
         
        String privacy_first_part = privacy_content.substring(0, templ_start -1);
        String privacy_last_part = privacy_content.substring(templ_end + 2);
        
        String fragment = "";
		try 
		{			
			inputStream = resources.getAssets().open("webcontent/privacy_policy.txt");
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);          
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();                
			outputStream.write(buffer);                         
			outputStream.close();                
			inputStream.close();		
			fragment = outputStream.toString();						
		}
		catch (Exception ignore)
		{
			// A missing policy asset leaves privacy.html as copied from assets.
			return;
		} 
        
		
        String privacy_page = privacy_first_part + fragment + privacy_last_part;
        try
        {
        	BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/privacy.html"));
        	out.write(privacy_page);
        	out.close();
        }
        catch (IOException e){}
	}
	
	/**
	 * Copies every file of the webcontent and uidata asset folders flat into cachePath in 1 KB
	 * chunks, overwriting earlier copies; webcontent names containing page_nav are skipped. Any
	 * exception silently ends the whole copy, so files after the failing one are not copied. Both
	 * folders land in one directory, so a uidata file replaces a webcontent file of the same name.
	 */
	public void copyAssetFilesToCache(AssetManager am, String cachePath)
	{
		try
		{
			String[] filelist = am.list("webcontent");
			File destinationFile;
			for (String fileName : filelist)
			{
				if (fileName.contains("page_nav"))
					continue;
				destinationFile = new File(cachePath + "/" + fileName);
				InputStream in = am.open("webcontent/" + fileName);
				FileOutputStream out = new FileOutputStream(destinationFile);
				byte[] buffer = new byte[1024];
				int len1 = 0;
				// read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
				while ((len1 = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, len1);
				}
				out.close();
				in.close();
			}
			filelist = am.list("uidata");
			for (String fileName : filelist)
			{
				destinationFile = new File(cachePath + "/" + fileName);
				InputStream in = am.open("uidata/" + fileName);
				FileOutputStream out = new FileOutputStream(destinationFile);
				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ((len1 = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, len1);
				}
				out.close();
				in.close();
			}
		}
		catch(Exception e)
		{

		}
	}
	/**
	 * Returns at once. The task takes the target directory as its first argument and file names
	 * after it, fetched from a fixed HTTPS host; AsyncTask.execute has to be called on the main
	 * thread.
	 */
	public void updateDynamicAssetsInCache(String cachePath)
	{		
		//Download the dynamic assets into the cache.
		DownloadFileTask downFile = new DownloadFileTask();
		downFile.execute(cachePath, "android_urls.txt", "privacy_policy.txt");
	}
			
	/**
	 * Rewrites lbs.css in the cache line by line. A line carrying one of five marker names is
	 * replaced by a single declaration built from that line's digits. Padding, image height,
	 * border and thumbnail height scale by playerHeight/768; thumbnail width scales by
	 * playerWidth/1024. If lbs.css is missing or a marked line has no digits, the error is printed
	 * and the original file remains.
	 */
	public void resizeWebviewsInCache(String cachePath)
	{
		try
	     {
	        //read &resize
	     	 FileInputStream fstream = new FileInputStream(cachePath + "/lbs.css");
	         // Get the object of DataInputStream
	         DataInputStream in = new DataInputStream(fstream);
	         BufferedReader br = new BufferedReader(new InputStreamReader(in));
	         String strLine;
	         //write &resize
	         BufferedWriter bw = new BufferedWriter(new FileWriter(cachePath + "/temp.css"));
	         float hZoomScale=(playerWidth)/(float)(1024);
	         float vZoomScale=(playerHeight)/(float)(768);
	         
	         //Read File Line By Line
	         while ((strLine = br.readLine()) != null)   {
	         	        	   
	        	 if(strLine.contains("scrollContent_padding"))
	        	 { 
	        		int pixel = Integer.parseInt(strLine.replaceAll("\\D+",""));
      				strLine="padding: "+ String.valueOf(Math.floor(pixel * vZoomScale)) +"px; ";
	        	 }
	        	 else if(strLine.contains("img_height"))
	        	 { 
      				int pixel = Integer.parseInt(strLine.replaceAll("\\D+",""));
      				strLine="height: "+ String.valueOf(Math.floor(pixel * vZoomScale)) +"px; ";
	        	 }
	        	 
	        	 else if(strLine.contains("img_border"))
	        	 {
	        		 int pixel = Integer.parseInt(strLine.replaceAll("\\D+",""));
       				 // With playerHeight 384 the scale is 0.5, so an img_border line holding 4
       				 // becomes border: 2.0px solid transparent;.
       				 strLine="border: "+ String.valueOf(Math.floor(pixel * vZoomScale)) +"px solid transparent;";
	        	 }        	
	        
	        	 else if(strLine.contains("thumbs_width"))
	        	 {
	        			int pixel = Integer.parseInt(strLine.replaceAll("\\D+",""));
	        			strLine="width: "+ String.valueOf(Math.floor(pixel * hZoomScale)) +"px; ";
	    		
	        	 }
	        	 else if(strLine.contains("thumbs_height"))
	        	 {
	        		    int pixel = Integer.parseInt(strLine.replaceAll("\\D+",""));
      					strLine="height: "+ String.valueOf(Math.floor(pixel * vZoomScale)) +"px; ";
	        	 }
	        	 // Lines are concatenated without separators, marked or not.
	        	 bw.write(strLine);
	        	 
	         }
	         
	     	 in.close();
		     bw.close();
		     br.close();
		       
		     File f = new File(cachePath + "/lbs.css");
		     f.delete();
		     File tempFile = new File(cachePath + "/temp.css");
		          
		     File lbsFile = new File(cachePath + "/lbs.css"); 
		           
		     // Replace the original file with the resized one.
	         tempFile.renameTo(lbsFile);
	     }
	     catch (Exception e)
	     {//Catch exception if any
	    	 System.err.println("Error: " + e.getMessage());
	     }   

	}
	
	/**
	 * Allocates the paletted texture for a width by height surface and seeds it with a diagonal
	 * gray gradient before calling jniOnCreateBuffer. It always returns 0.
	 */
	public int createBuffer(int width, int height)
	{
		m_surfaceWidth = width;
		m_surfaceHeight = height;
		if (m_textureNpot)
		{
			m_textureWidth = width;
			m_textureHeight = height;
		}
		else
		{
			// Rounds each side up to a power of two using base-10 logs. For 600x400 the texture is
			// 1024x512, and m_textureSize is 1024*512 + 1024 = 525312 bytes.
			double logWidth2 = Math.log10(width) / Math.log10(2);
			m_textureHeight  = (int)Math.pow(2, Math.ceil(Math.log10(height) / Math.log10(2)));
			m_textureWidth = (int)Math.pow(2, Math.ceil(logWidth2));
		}
		// The 32*32 term is the 1024-byte palette of 256 four-byte entries that
		// GL_PALETTE8_RGBA8_OES expects ahead of the one-byte texel indices.
		m_textureSize = m_textureHeight * m_textureWidth + 32 * 32;
		m_textureBuffer = ByteBuffer.allocateDirect(m_textureSize);
				
		// Palette of 256 grayscale RGBA entries ahead of the 8-bit index data.
		for (int i = 0; i < 256; i++)
		{
			m_textureBuffer.put((byte)i);
			m_textureBuffer.put((byte)i);
			m_textureBuffer.put((byte)i);
			m_textureBuffer.put((byte)0xff);
		}
		
		float v;
		for (int y = 0; y < m_surfaceHeight; y++)
		{
			for (int x = 0; x < m_surfaceWidth; x++)
			{
				// The index grows from 0 at the top left to 255 at the bottom right. At x 300, y
				// 200 of a 600x400 surface, v is about (0.501 + 0.501)/2, giving index 127. Rows
				// use stride m_textureWidth after the palette, and the padding texels keep the
				// zeros allocateDirect gives them.
				v = (float)x / (m_surfaceWidth - 1) + (float)y / (m_surfaceHeight - 1);
				v /= 2;
				byte paletteIndex = (byte)(v * 255);
				m_textureBuffer.put(y * m_textureWidth + 32 * 32 + x, paletteIndex);
			}
		}
		
		jniOnCreateBuffer();
		return 0;
	}
		
	public void onDestroy()
	{
		jniOnDestroy();
	}

	/**
	 * The native result is returned as the consumed flag; super.onKeyDown is not called.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		return jniOnKeyDown(keyCode);
	}
	
	/**
	 * super.onPause pauses GLSurfaceView's render thread; native code is told afterwards.
	 */
	@Override public void onPause()
	{
		super.onPause();
		jniOnPause();
	}
	
	@Override public void onResume()
	{
		// The render thread resumes before native code is told.
		super.onResume();
		jniOnResume();
	}
	
	/**
	 * Posts a storyClick message for every event, moves included, then forwards view coordinates
	 * to native code. This call does not check the handler, so setLBActivityHandler has to be
	 * called before the first touch. When a DOWN arrives and the previous action was not UP, a
	 * touch-up at the new point is sent first, so native code sees the earlier gesture end.
	 * Actions other than DOWN, MOVE and UP return false.
	 */
	@Override public boolean onTouchEvent(MotionEvent motionEvent)
	{
	
		Message msg = new Message(); Bundle b = new Bundle();  b.putString("action", "storyClick"); msg.setData(b); this.lbActivityHandler.sendMessage(msg);	
		
		boolean result = false;
		int eventX = (int)motionEvent.getX(); int eventY = (int)motionEvent.getY();
		int action = motionEvent.getAction();
		if (action == MotionEvent.ACTION_DOWN && m_action != MotionEvent.ACTION_UP)	
			jniOnTouchUp(eventX, eventY);
		m_action = action;
		result =
			action == MotionEvent.ACTION_DOWN ? jniOnTouchDown(eventX, eventY) :
				(action == MotionEvent.ACTION_MOVE ? jniOnTouchMove(eventX, eventY) :
					(action == MotionEvent.ACTION_UP ? jniOnTouchUp(eventX, eventY) : false));
		return result;
	}
	
	public int unprojectPoint(int[] point)
	{
		// Scales in place by surface size over view size: x 540 in a 1080-wide view over a
		// 600-wide surface becomes 300.
		point[0] = (int)(((double)(point[0] * m_surfaceWidth)) / getWidth());
		point[1] = (int)(((double)(point[1] * m_surfaceHeight)) / getHeight());
		return 0;
	}
	
	public int updateColor(float color)
	{
		// Stores the brightness for the next draw; the redraw has to be requested because the view
		// renders only when dirty.
		m_textureColor = color;
		super.requestRender();
		return 0;
	}
	
	public int updateFrame()
	{
		// onDrawFrame also calls this when it cannot lock the surface, so drawing retries until
		// the lock succeeds.
		super.requestRender();
		return 0;
	}
		
	public void gotoPage(String gotoPage)
	{
		jniGotoPage(gotoPage);
	}
	public void changeSettings(String settings)
	{
		jniChangeSettings(settings);
	}
	
	public int getLanguageCount()
	{
		return jniGetLanguageCount();
	}
	
	
	//methods called by native code
	private void onReadBtnClick()
	{
		// Each callback builds a fresh Message whose Bundle holds the action name under the key
		// action, plus product where given.
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "readBtnClick");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	private void onPlayBtnClick()
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "playBtnClick");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	private void onOptionsBtnClick()
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "optionsBtnClick");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	private void onQuitBtnClick()
	{
		// Quitting is reported as a buy request, so the handler receives buy_book none.
		buy("none"); 
	}
	private void onPreviewsBtnClick()
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "previewsBtnClick");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}

	}
	private void onControlPageInit()
	{
		Message msg = new Message();
		Bundle b = new Bundle(); 
		b.putString("action", "controlPageInit");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	private void showHome()
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action","showHome");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	private void hideHome()
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "hideHome");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	private void showSamplerButtons(String product)
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "showSamplerButtons");
		b.putString("product", product);
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	private void hideSamplerButtons()
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "hideSamplerButtons");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	private void showQuitPageImage(String product)
	{
		Message msg = new Message(); 
		Bundle b = new Bundle();
		b.putString("action", "showQuitPageImage");
		b.putString("product", product);
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	private void hideQuitPageImage()
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("action", "hideQuitPageImage");
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	private void buy(String product)
	{
		Message msg = new Message(); 
		Bundle b = new Bundle(); 
		// The product is appended after a space, so the receiver has to split buy_book from the
		// product name.
		b.putString("action", "buy_book " + product);
		msg.setData(b);
		if(lbActivityHandler!=null){
		lbActivityHandler.sendMessage(msg);
		}
	}
	
	public native boolean jniOnCreateBuffer();
	public native String jniGetProductPrefix();
	
	//JNI invocation interface.
	public native int jniOnCreate(AssetManager assetManager, String cachePath, int screenWidth, int screenHeight);
	public native void jniOnDestroy();
	public native boolean jniOnKeyDown(int keyCode);
	public native boolean jniOnTouchDown(int eventX, int eventY);
	public native boolean jniOnTouchMove(int eventX, int eventY);
	public native boolean jniOnTouchUp(int eventX, int eventY);
	public native void jniOnPause();
	public native void jniOnResume();
	/**
	 * onDrawFrame treats 0 as the lock being taken and pairs each such result with
	 * jniUnlockSurface.
	 */
	public native int jniTrylockSurface();
	public native int jniUnlockSurface();
	public native int jniLockSurface();
	public native int jniGetPageCount();
	public native int jniBuildPageIndex(int page_count);
	public native String jniBuildLanguageIndex(String language_button_template);
	public native String jniGetBooksContent(String template);
	public native void jniGotoPage(String gotoPageNumber);
	public native void jniChangeSettings(String settersJSON);
	public native int jniGetLanguageCount();
	
	/**
	 * Draws m_textureBuffer as one textured quad. Its methods run on GLSurfaceView's render
	 * thread, so the texture fields are shared with whichever thread calls createBuffer and
	 * updateColor. GL state is set once in onSurfaceCreated and onSurfaceChanged; each frame only
	 * re-uploads the texture and draws.
	 */
	private class Renderer implements GLSurfaceView.Renderer
	{
		public void onDrawFrame(GL10 gl)
		{
			// When the lock is busy, the texture already on the GPU is drawn and another frame is
			// requested.
			boolean refreshTexture = jniTrylockSurface() == 0;
			if (!refreshTexture)
				updateFrame();				
			else
			{
				m_textureBuffer.rewind();				
				// Re-uploads palette and indices together. rewind resets the position that
				// createBuffer's relative puts left at 1024.
				gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_PALETTE8_RGBA8_OES, m_textureWidth, m_textureHeight, 0, m_textureSize, m_textureBuffer);				
			}					
			gl.glColor4f(m_textureColor, m_textureColor, m_textureColor, 1.0f);	
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glFlush();
			// glFinish waits until GL is done with the buffer before the native lock is released
			// below.
			gl.glFinish();
			if (refreshTexture)
				jniUnlockSurface();			
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Origin at the top left with y growing downward, in pixels, so vertex coordinates
			// match view pixels.
			gl.glOrthof(0.0f, width, height, 0.0f, -1.0f, 1.0f);
			ByteBuffer vbb = ByteBuffer.allocateDirect(8 * 4); // number of vertices (4) * coordinates in each (2) * 4 bytes
			vbb.order(ByteOrder.nativeOrder());
			FloatBuffer vertices = vbb.asFloatBuffer();
			// Stretches the quad so the surface-sized corner of the texture fills the view. With a
			// 1080-wide view, a 600-wide surface and a 1024-wide texture, the quad reaches x =
			// 1080*1024/600 = 1843.2, and the padding falls off-screen.
			float texCoordX = width * ((float)m_textureWidth / (float)m_surfaceWidth);
			float texCoordY = height * ((float)m_textureHeight / (float)m_surfaceHeight);
			vertices.put(new float[]{0, 0, texCoordX, 0, 0, texCoordY, texCoordX, texCoordY});
			vertices.flip();
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);			

			ByteBuffer tbb = ByteBuffer.allocateDirect(8 * 4);
			tbb.order(ByteOrder.nativeOrder());
			FloatBuffer textureCoords = tbb.asFloatBuffer();
			// Texture coordinates span the whole texture in the same top-left, top-right,
			// bottom-left, bottom-right order as the vertices of the strip.
			textureCoords.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
			textureCoords.flip();
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoords);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
			// A plain substring test on the extension list; it decides whether createBuffer uses
			// exact sizes.
			m_textureNpot = extensions.contains("GL_texture_npot");
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			m_textureId = textures[0];
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureId);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			// GL_MODULATE multiplies each texel by the colour onDrawFrame sets.
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);			
		}
	}
	
	/**
	 * Fetches each named file into the cache directory on a background thread. filenames[0] is
	 * that directory, so the loop starts at 1, and a failure on one file is swallowed so the next
	 * file is still tried.
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... filenames)
		{
			String response = "";
			String cachePath = filenames[0];
			for (int i = 1; i < filenames.length; i++)
			{
				try
				{
					URL url = new URL("https://util.storybook-host.example/" + filenames[i]);
					File outfile = new File(cachePath + "/" + filenames[i]);
					// Written under a temporary name and renamed only when complete, so a failed
					// download leaves the cached copy as it was.
					File partfile = new File(cachePath + "/" + filenames[i] + ".part");
					URLConnection conn = url.openConnection();
					try (BufferedInputStream reader = new BufferedInputStream(conn.getInputStream());
						FileOutputStream writer = new FileOutputStream(partfile))
					{
						// try-with-resources closes both streams before the rename, including when
						// reading fails.
						byte[] buffer = new byte[64 * 1024];
						int bytesRead = 0;
						while ((bytesRead = reader.read(buffer)) > 0)
						{  
							writer.write(buffer, 0, bytesRead);
						}
					}
					partfile.renameTo(outfile);
				}
				catch(Exception e)
				{
					
				}
			}
			
			return response;
		}
		protected void onPostExecute(String newspage)
		{
		}
	}
	
}
