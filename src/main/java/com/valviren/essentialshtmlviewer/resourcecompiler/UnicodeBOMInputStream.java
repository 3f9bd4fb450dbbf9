package com.valviren.essentialshtmlviewer.resourcecompiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Wraps a stream and detects the Unicode byte order mark at its start without consuming it; call
 * skipBOM to drop the marker bytes.
 */
public class UnicodeBOMInputStream extends InputStream
{
    /**
     * The byte order marks that are recognized, with the Java charset each one names.
     */
    public enum BOM
    {
        /**
         * NONE has no bytes, so skipBOM skips nothing for it.
         */
        NONE(new byte[] {}, null),
        UTF_8(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF}, "UTF-8"),
        UTF_16_LE(new byte[] {(byte)0xFF, (byte)0xFE}, "UTF-16LE"),
        UTF_16_BE(new byte[] {(byte)0xFE, (byte)0xFF}, "UTF-16BE");
        
        private byte[] bytes;
        private String charset;
        
        private BOM(byte[] bytes, String charset)
        {
            this.bytes = bytes;
            this.charset = charset;
        }
        
        /**
         * @return Java charset name, or null for NONE.
         */
        public String getCharset()
        {
            return charset;
        }
        
        /**
         * @return A copy of the marker bytes.
         */
        public byte[] getBytes()
        {
            // Clone, so callers cannot alter the array that the enum constant shares.
            return bytes.clone();
        }
    }
    
    private PushbackInputStream in;
    private BOM bom = BOM.NONE;
    
    public UnicodeBOMInputStream(InputStream inputStream) throws IOException
    {
        in = new PushbackInputStream(inputStream, 3);
        byte[] head = new byte[3];
        int length = 0;
        int b;
        // Stops at end of stream, so length counts only the bytes really read; files shorter than
        // 3 bytes work.
        while(length < head.length && (b = in.read()) != -1)
            head[length++] = (byte)b;
        
        for(BOM candidate : new BOM[] {BOM.UTF_8, BOM.UTF_16_LE, BOM.UTF_16_BE})
        {
            byte[] marker = candidate.bytes;
            // A marker longer than the bytes read cannot match. For example, a 2-byte file FF FE
            // matches UTF_16_LE only.
            boolean matches = length >= marker.length;
            for(int i = 0; matches && i < marker.length; i++)
                matches = head[i] == marker[i];
            if(matches)
            {
                bom = candidate;
                break;
            }
        }
        // All bytes read are pushed back, so the marker stays in the stream until skipBOM.
        in.unread(head, 0, length);
    }
    
    public BOM getBOM()
    {
        return bom;
    }
    
    /**
     * Drops the byte order mark, if there is one, from the start of the stream.
     */
    public void skipBOM() throws IOException
    {
        // Call this once, before reading. The marker bytes sit in the pushback buffer, so they are
        // skipped first; a second call would skip content.
        in.skip(bom.bytes.length);
    }
    
    public int read() throws IOException
    {
        // Reads go through the pushback stream so the unread head comes first.
        return in.read();
    }
    
    public int read(byte[] b, int off, int len) throws IOException
    {
        return in.read(b, off, len);
    }
    
    public void close() throws IOException
    {
        in.close();
    }
}
