package com.drarelin.ngage;

import android.content.res.Resources;

import java.lang.ref.WeakReference;

/**
 * Picks a source for a sprite's image: a default resource, a bundled drawable with the same name,
 * or a download.
 */
public final class ImageLoader {
    
    /*
     * This method is used to load image from given resource. 
     * Thread is started in order to download image.
     */
    
    public static void loadImage(String url, final WeakReference target, int resId, boolean isCacheable) {

    		try{
	    	
	    	String baseURL = nGage.getInstance().api.baseUrl;
	
	    	  ((AnimatedSprite)target.get()).setResource(resId);
	    	  ((AnimatedSprite)target.get()).state = ItemState.PENDING; // ready to start downloading
		
			// With no URL, only the default resource is shown, and only when resId is nonzero.
			if (url == null || url.equals("")) {
				if (resId != 0) {
			        ((AnimatedSprite)target.get()).setResource(resId);
			        ((AnimatedSprite)target.get()).loadBitmap();
				}
				return;
			}
			
			// if the resource is local, just return resource and do not use thread
			Resources resources=nGage.getInstance().currentActivity.getResources();  
			// The URL is looked up as a drawable name in the app's own package. Nonzero means a
			// local image exists and no download is needed.
			int localResId = resources.getIdentifier(url, "drawable", nGage.getInstance().currentActivity.getApplicationContext().getPackageName());  
			
			if (localResId != 0) {
				((AnimatedSprite)target.get()).setResource(localResId);
				((AnimatedSprite)target.get()).loadBitmap();
				return;
			}
			
			// Route 2: graphic is on the remote server
				String imageUrl = url;
			
				if(imageUrl.contains("http:") || imageUrl.contains("https:")){
					baseURL = imageUrl.substring(0, imageUrl.lastIndexOf("/")+1);
					imageUrl = imageUrl.substring(imageUrl.lastIndexOf("/")+1, imageUrl.length());
					   nGage.log("Loading image from full URL"+imageUrl+"###"+baseURL);
				}
				// If bitmap is not yet downloaded - start downloading
				
				if (((AnimatedSprite)target.get()).bitmap == null) {
					
					  // start off with default image
					if (resId != 0) {
				        ((AnimatedSprite)target.get()).setResource(resId);
				        ((AnimatedSprite)target.get()).loadBitmap();
					}
					
					// Start new download thread
					    // The download runs off the calling thread. BitmapDownloader sets the
					    // bitmap later, when it succeeds.
					    new Thread(new BitmapDownloader(target,baseURL,imageUrl,false)).start();
					} else {// else do nothing - bitmap is loaded
	                
	                	return;
	                }
			    
			    
    		} catch(Exception e) {
				e.printStackTrace();
			}
		    
		}
	    
	}
