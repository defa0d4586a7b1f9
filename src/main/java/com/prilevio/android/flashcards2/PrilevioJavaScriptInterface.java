/*
 * Bridge called from JavaScript in a ShowCard web view. open and open2 pass deck names to
 * open_card on the stored ShowCard. exec turns a "link" or "img" command string into HTML,
 * applying name, width, height and fit options. exec is static and reads preferences, view sizes
 * and card state through the static context set by the constructor, so an instance must have been
 * created first.
 */
package com.prilevio.android.flashcards2;

import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class PrilevioJavaScriptInterface
{
   /**
    * Static, so every instance shares it and the most recently constructed ShowCard is the one in
    * use.
    */
   static ShowCard context; 
   PrilevioJavaScriptInterface(ShowCard c)
   {
	context = c;
   }
   
   @JavascriptInterface  
   public void open(String todeck)
   {

	Log.d("TRACE","Opening " + todeck);
	context.open_card(null, todeck);
   }
   
   @JavascriptInterface  
   public void open2(String fromdeck, String todeck)
   {

	Log.d("TRACE","Opening " + todeck);
	context.open_card(fromdeck, todeck);
   }
   
   @JavascriptInterface  
   public static String exec(String cmd)
   {
	String url = "";
	String cmdstart = "";
	String cmdend = "";
	String params = "";
	int destEnd = 0;
	String link_url = null;
	try
	{
		// For "link" the destination is the first quoted text. For link "deck2" name:"Go", dest is
		// deck2 and the name option makes the link text Go, giving <a href="deck2">Go</a>; without
		// a name, the destination itself is the link text.
		if (cmd.startsWith("link "))
		{

			cmdstart = "<a href=\"";
			cmdend = "</a>";
			int i = cmd.indexOf("\"",5);
			int j = cmd.indexOf("\"",i+1);
			String dest = cmd.substring(i+1,j);

			url = dest;
			destEnd = j;
		}
	
		else if (cmd.startsWith("img "))
		{
			cmdstart = "<img src=\"";
			cmdend = "</img>";
			int i = cmd.indexOf("\"",4);
			int j = cmd.indexOf("\"",i+1);
			// If the closing quote is missing, the image path ends at the first space from index
			// 8.
			if (j == -1)
				j = cmd.indexOf(" ",8);

			String dest = cmd.substring(i+1,j);

			url = dest;
			destEnd = j;

			// Deal with images in the style/img directory
			if (dest.startsWith("img/"))
			{
				dest = url.substring(4);
				url = styles.getResourceUrl(styles.FimgPath, dest, "");
			}
			link_url = "";

		}

		else
		{
			// Any other command is returned unchanged inside square brackets.
			return "["+cmd+"]";
		}
		if (cmd.contains("name:") || cmd.contains("named:"))
		{
			// The name value is the quoted text after the first colon following the destination.
			int i = cmd.indexOf(":", destEnd);
			i = cmd.indexOf("\"", i);
			int j = cmd.indexOf("\"", i+1);
			link_url = cmd.substring(i+1, j);
		}
		if (link_url != null)
			cmdend = link_url+cmdend;
		else
			cmdend = url+cmdend;
	}
	catch (Exception e) {cmdstart = "<br />\n"; cmdend = ""; url = "["; params = " Bad Command \"]<br /";}

	try{
			if (cmd.contains("width:"))
			{
				// i points at the colon. For img "a.png" width:100, the character after it is not
				// a quote, so the digits are parsed, giving <img src="a.png" width="100"></img>; a
				// quoted value such as width:"50%" is copied as written.
				int i = cmd.lastIndexOf("width:") + 5;
				if (cmd.charAt(i+1) != '"')
				{
						int width = Integer.valueOf(cmd.substring(i+1).split("\\s")[0]);
						params = params+" width=\""+width+"\"";
				}
				else
				{
					i = cmd.indexOf("\"",i);
					int j = cmd.indexOf("\"", i+1);
					String width  = cmd.substring(i+1, j);
					params = params+" width=\""+width+"\"";
				}
			}
			if (cmd.contains("height:"))
			{
				int i = cmd.lastIndexOf("height:") + 6;
				if (cmd.charAt(i+1) != '"')
				{
					int height = Integer.valueOf(cmd.substring(i+1).split("\\s")[0]);
					params = params+" height=\""+height+"\"";
				}
				else
				{
					i = cmd.indexOf("\"", i);
					int j = cmd.indexOf("\"", i+1);
					String height  = cmd.substring(i+1, j);
					params = params+" height=\""+height+"\"";
				}
			}

			if (cmd.contains("fit:"))
			{
				int i = cmd.lastIndexOf("fit:") + 3;
				// scale is the web zoom base times the "webscale" preference, which defaults to
				// 1.0; the fit type is the single digit after "fit:".
				float scale = ShowCard.webZoomBase * PreferenceManager.getDefaultSharedPreferences(context).getFloat("webscale",1.0F);
                		int fittype = Integer.valueOf(cmd.substring(i+1, i+2));
				if (fittype == 1)
				{
					int h = context.myWebView.getHeight();
					int w = context.dm.widthPixels - (int)(18.0f*scale);
					// A web view shorter than 50 pixels is replaced by the screen height minus the
					// action bar height and 26.
					if (h < 50)
					{
						h = context.dm.heightPixels - context.bar.getHeight() - 26;
						w = context.dm.widthPixels - (int)(18.0f*scale);
					}
                        		// The limit is set on the side that fits: with scale 2, w=1062 and
                        		// h=1800, w/scale is 531, which is less than 900, so width="531"
                        		// is emitted.
                        		if (w/scale > h/scale)
                	        		params = params+" border=0 padding=0 height=\""+(int)(h/scale)+"\"";
                			else
                	        		params = params+" border=0 padding=0 width=\""+(int)(w/scale)+"\"";
                                                                    
                                                           
                		}
				if (fittype == 2)
				{
					params = params+" border=0 padding=0 height=\"100%\" width=\"100%\"";
				}


 				// For fit:7 on a rotated card, and only when okToFlip is set, a hidden image and a
 				// canvas script are returned. The script draws the image turned 180 degrees and
 				// uses it as the page background, with a "Reversed" label shown over it.
 				if ((fittype == 7)&&(context.rotated.get(context.myCard.title())) && context.okToFlip)
 				{
					String reversedLabel = "<span style=\"bottom: 0;\n" +
					"    left: 0;\n" +
					"    position: fixed;\n" +
					"    font-variant: small-caps;\n" +
					"    text-shadow: 1px 1px 1px rgba(0,0,0,1.0);" +
					"    opacity: 0.6;\n" +
					"    right: 0;\n" +
					"    text-align: center;\">Reversed</span>";
					String flipScript = "<canvas id=\"myCanvas\" style=\"display:none\"></canvas><" +
					"script>" +
						"window.onload = function() {" +
                                                	"var c = document.getElementById(\"myCanvas\");" +
                                                	"var ctx = c.getContext(\"2d\");" +
                                                	"var img = document.getElementById(\"scream\");" +
                                                	"c.height = img.height;" +
                                                	"c.width = img.width;" +
                                                	"ctx.drawImage(img, 0, 0);" +
                                                	"ctx.scale(-1, -1);" +
                                               	 	"ctx.drawImage(img, -img.width, -img.height);" +
                                                	"var dataURL = c.toDataURL();" +
                                                	"document.body.style.background = \"#000 url(\"+dataURL+\") no-repeat center center fixed\";" +
                                               	 	"document.body.style.backgroundSize = \"100% 100%\";" +
                                                	"window.off('onload');" +
						"}" +
					"</script>"; 

					String hiddenImage = "<img id=\"scream\" src=\"" + url + "\" style=\"display:none\" />";

					return reversedLabel + hiddenImage + flipScript;
				}
                                    
//fit:3 will load the image as a webview background image.  It will also change 7 into 3 here.
 				if ((fittype == 7)||(fittype == 3))
				{
					// fit:3, and fit:7 when no flip applies, emit only a script that stretches the
					// image across the page background, with no img tag.
					String backgroundScript = "<" +
					"script>" +
						"document.body.style.background = "+"\"#000 url("+"'" + url + "') "+
						"no-repeat center center fixed\";\n" +
						"document.body.style.backgroundSize = \"100% 100%\";\n" + 
					"</script>";
					return backgroundScript;
				}

			}
		}
	    catch(Exception e) {Log.d ("WWW", e.getLocalizedMessage());}

	return cmdstart+url+"\""+params+">"+cmdend;
   }
}
