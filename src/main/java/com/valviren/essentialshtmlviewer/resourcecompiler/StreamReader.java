package com.valviren.essentialshtmlviewer.resourcecompiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream of a child process to its end and prints each line to System.out.
 */
public class StreamReader implements Runnable
{
    private InputStream stream;
    
    public StreamReader(InputStream stream)
    {
        this.stream = stream;
    }
    
    /**
     * Draining the stream to its end keeps the child process from blocking on a full output pipe.
     */
    public void run()
    {
        try
        {
            // Decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while((line = reader.readLine()) != null)
                System.out.println(line);
        }
        catch(IOException e)
        {
            // An I/O error ends the reading. It is printed, not rethrown.
            e.printStackTrace(System.out);
        }
    }
}
