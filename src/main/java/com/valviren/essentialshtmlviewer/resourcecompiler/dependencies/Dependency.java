package com.valviren.essentialshtmlviewer.resourcecompiler.dependencies;

/**
 * A file listed by a profile of the resource manifest, together with the text read from it.
 * Scripts and text resources are plain Dependency objects.
 */
public class Dependency
{
    /**
     * Compiler expects this path to start with basePath when it derives resource names.
     */
    private String path;
    /**
     * null until the file is read.
     */
    private String outputBuffer = null;
    /**
     * null until a read sets it.
     */
    private DependencyStatus status = null;
    
    /**
     * @param path Absolute path of the file.
     */
    public Dependency(String path)
    {
        this.path = path;
    }
    
    public String getPath()
    {
        return path;
    }
    
    /**
     * @return Text read from the file, or null if it has not been read.
     */
    public String getOutputBuffer()
    {
        return outputBuffer;
    }
    
    public void setOutputBuffer(String outputBuffer)
    {
        this.outputBuffer = outputBuffer;
    }
    
    public void setStatus(DependencyStatus status)
    {
        this.status = status;
    }
}
