package com.valviren.essentialshtmlviewer.resourcecompiler;

/**
 * Prints errors and warnings to System.out, either as given or in the format that MSBuild and
 * Visual Studio pick up.
 */
public class Logger
{
    /**
     * Static, so the setting applies to every later message in the process. It is off by default.
     */
    private static boolean msBuildFormat = false;
    
    public static void setMsBuildFormat(boolean value)
    {
        msBuildFormat = value;
    }
    
    public static void logError(String message)
    {
        // Prefix layout is "origin : error : text".
        System.out.println(msBuildFormat ? "ResourceCompilerTool : error : " + message : message);
    }
    
    public static void logWarning(String message)
    {
        System.out.println(msBuildFormat ? "ResourceCompilerTool : warning : " + message : message);
    }
}
