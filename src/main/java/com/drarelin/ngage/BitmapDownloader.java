package com.drarelin.ngage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches baseUrl+fileName on its own thread and, if the target sprite is still reachable,
 * replaces its bitmap with one scaled to the sprite's size.
 */
final class BitmapDownloader implements Runnable {
		private String baseUrl;
		private String fileName;
		private boolean useCache;
		private WeakReference targetRef;
		
		public BitmapDownloader(WeakReference targetRef,String baseUrl,String fileName,boolean useCache) {
			this.targetRef = targetRef;
			this.fileName = fileName;
			this.baseUrl = baseUrl;
			this.useCache = useCache;
		}
		
		/**
		 * Any failure is caught and the connection is always closed. A sprite still without a
		 * bitmap then goes back to CREATED; otherwise its state is left as it was.
		 */
		public final void run() {
			
			String downloadUrl = baseUrl+fileName;
			
			HttpURLConnection c = null;
			try {
				nGage.log(downloadUrl);
				URL url = new URL(downloadUrl);
				c = (HttpURLConnection) url.openConnection();
				c.setUseCaches(useCache);
				
				InputStream input = c.getInputStream();
				
				
				// The whole body is buffered because it is decoded twice, first for bounds only
				// and then for pixels. A network stream cannot be rewound between the two passes.
				SkipFullyInputStream skipstream = new SkipFullyInputStream(input);
		       
		        ByteArrayOutputStream divertedOutput = new ByteArrayOutputStream();
		        SkipFullyInputStream.copyStream(skipstream, divertedOutput);
		        
		        // Each toByteArray call yields its own copy, so the two passes read separate
		        // streams.
		        ByteArrayInputStream bounds = new ByteArrayInputStream(divertedOutput.toByteArray());
		        ByteArrayInputStream body = new ByteArrayInputStream(divertedOutput.toByteArray());
		       

				if (targetRef.get() != null) {

					final int width = ((AnimatedSprite)targetRef.get()).size.x;
					final int height = ((AnimatedSprite)targetRef.get()).size.y;
					
					 final BitmapFactory.Options options = new BitmapFactory.Options();
					 options.inJustDecodeBounds = true;
					
					 BitmapFactory.decodeStream(bounds,null,options);
					 int imageHeight = options.outHeight;
					 int imageWidth = options.outWidth;
					int inSampleSize = 1;

			        // Worked example: a 1000x800 image for a 200x200 sprite gives ratios 5 and 4,
			        // so inSampleSize is 4 and a 250x200 bitmap is decoded.
			        if (imageHeight > height || imageWidth > width) {

			            // Calculate ratios of height and width to requested
			            // height and width
			            final int heightRatio = Math.round((float) imageHeight
			                    / height);
			            final int widthRatio = Math.round((float) imageWidth
			                    / width);

			            // Choose the smallest ratio as inSampleSize value, this
			            // will guarantee a final image with both dimensions larger
			            // than or equal to the requested height and width.
			            inSampleSize = heightRatio < widthRatio ? heightRatio
			                    : widthRatio;
			        }
					 
					options.inSampleSize = inSampleSize;
					options.inJustDecodeBounds = false;
					 
					 Bitmap b1 = BitmapFactory.decodeStream(body, null, options);
					 
					 // The sampled bitmap rarely matches the sprite size exactly. This call forces
					 // it to width x height.
					 Bitmap b = Bitmap.createScaledBitmap(b1, width, height, true);
					 
					 AnimatedSprite sprite = (AnimatedSprite)targetRef.get();
					 
					 sprite.recycle();
					 
					 if (b != null) {
						 sprite.bitmap = b;
						 sprite.state = ItemState.LOADED;
					 }
				}
		        
			} catch(Exception e) {
				e.printStackTrace();
				nGage.log("Error while downloading bitmap from "+downloadUrl);
				AnimatedSprite sprite = (AnimatedSprite)targetRef.get();
				if (sprite != null && sprite.bitmap == null)
					sprite.state = ItemState.CREATED;
			} finally {
				if(c!=null)
					c.disconnect();
			}
		}
	    
	}
