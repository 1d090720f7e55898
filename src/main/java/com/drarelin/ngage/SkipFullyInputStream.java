/*
 * Wraps a stream so that skip keeps going until the full count is skipped or the stream ends.
 * copyStream is what BitmapDownloader uses to read a whole response into memory in 4096-byte
 * chunks.
 */
package com.drarelin.ngage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SkipFullyInputStream extends FilterInputStream {
    public SkipFullyInputStream(InputStream in) {
        super(in);
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        long skipped = 0;
        while (skipped < byteCount) {
            long justSkipped = in.skip(byteCount - skipped);
            // A skip of zero does not prove the end of the stream, so one byte is read to tell the
            // two cases apart; -1 ends the loop with a short count.
            if (justSkipped == 0) {
                if (read() == -1) {
                    break;
                } else {
                    skipped++;
                }
            } else {
                skipped += justSkipped;
            }
        }
        return skipped;
    }
    
    public static int copyStream(SkipFullyInputStream input,  
            OutputStream output) throws IOException  
   {  
       byte[] buffer = new byte[4096];  
       int count = 0;  
       int n = 0;  
       while (-1 != (n = input.read(buffer))) {  
           output.write(buffer, 0, n);  
           count += n;  
       } 
      return count;
   }  
}
