package com.valviren.essentialshtmlviewer.resourcecompiler;

import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.Dependency;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DependencyStatus;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DictionaryDependency;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DictionaryInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUtil 
{
    /**
     * Orders files case-insensitively by canonical path. If canonicalizing either file fails, the
     * pair compares as equal instead of throwing.
     */
    private static Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2)
        {
            try{
                return f1.getCanonicalPath().compareToIgnoreCase(f2.getCanonicalPath());
            }catch(Exception e){
                return 0;
            }
        }
    };
    
    /** 
     * Converts the specified relative path to an absolute path.
     * @param path Path to convert.
     * @return Absolute canonical form of the specified path.
     * @throws IOException
     */
    public static String convertPathToAbsolute(String path) throws IOException
    {
        if(path == null)
            throw new NullPointerException();
        
        path = convertToForwardSlashes(path);
        File file = new File(path);
        String absolute = file.getCanonicalPath();
        return absolute;
    }
    
    /**
     * Resolves the specified path with wildcards.  Expands any wildcards in the
     * filename and converts the path to an absolute path.
     * @param basePathString Base path string that file path is relative to.
     * @param pathString File path to resolve.
     * @return List of canonicalized and resolved file paths.
     * @throws IOException
     */
    public static List<String> resolvePath(String basePathString, String pathString) throws IOException
    {
        List<String> resolvedPaths = new ArrayList<String>();
        pathString = trimLeadingSlash(pathString);
        
        // Handle multiple paths separated by ;
        String[] pathsToResolve = pathString.split(";");
        for(int i = 0; i < pathsToResolve.length; i++)
            pathsToResolve[i] = pathsToResolve[i].trim();
        
        for(String pathToResolve : pathsToResolve)
        {
            // The wildcard applies only to the last path segment. For "**" entries, the directory
            // is the text before the first "**", and the search covers that directory and every
            // subdirectory below it.
            String filename = new File(pathToResolve).getName();
            WildCardFileFilter fileFilter = new WildCardFileFilter(filename);
            
            // If path includes **, recurse directory tree
            if(pathToResolve.contains("**"))
            {
                String[] wildElements = pathToResolve.split("\\*\\*");
                String basePath = wildElements[0];
                File searchDir = new File(basePathString, basePath);
                
                if(searchDir.isDirectory())
                {
                    List<String> filePaths = findFiles(searchDir, fileFilter);
                    resolvedPaths.addAll(filePaths);
                }
            }
            // Otherwise, only list files in base path
            else
            {
                File directory = new File(basePathString, pathToResolve).getParentFile();
                if(directory != null)
                {
                    // The non-recursive branch does not sort, so file order is whatever the file
                    // system returns.
                    File[] files = directory.listFiles(fileFilter);
                    if(files != null)
                    {
                        for(File file : files)
                            resolvedPaths.add(file.getCanonicalPath());
                    }
                }
            }
        }
        
        return resolvedPaths;
    }
    
    /**
     * Trims a leading "/" or "\" from the specified path.  (e.g., "/my/test/path" becomes "my/test/path")
     * @param path File path to trim.
     * @return Trimmed file path.
     */
    public static String trimLeadingSlash(String path)
    {
        if(path.startsWith("\\") || path.startsWith("/"))
            path = path.substring(1);
        return path;
    }
    
    /**
     * Converts all backslash characters in the specified path string to forward slash characters.
     * @param path Path to convert; may be null.
     * @return Converted path, or null if the path was null.
     */
    public static String convertToForwardSlashes(String path)
    {
        if(path != null)
            return path.replace('\\', '/');
        else
            return path;
    }
    
    /**
     * Searches for files matching the specified filter, within the specified search directory.
     * @param dir Directory to begin search at.
     * @param filter Filter to filter list by.
     * @return List of file paths.
     * @throws IOException
     */
    public static List<String> findFiles(File dir, FileFilter filter) throws IOException
    {
        List<String> filePaths = new ArrayList<String>();
        
        File[] files = dir.listFiles(filter);
        if(files != null)
        {
            Arrays.sort(files, fileComparator);
            for(File file : files)
                filePaths.add(file.getCanonicalPath());
        }
        
        File[] dirFiles = dir.listFiles();
        if(dirFiles != null)
        {
            Arrays.sort(dirFiles, fileComparator);
            for(File dirFile : dirFiles)
            {
                if(dirFile.isDirectory())
                    filePaths.addAll(findFiles(dirFile, filter));
            }
        }
        
        return filePaths;
    }
    
    /**
     * Reads in a local file from disk.
     * 
     * @param localResource Local file resource to read in.
     * @throws Exception
     */
    public static void readLocalFile(Dependency localResource) throws Exception
    {
        try{
            StringBuilder sb = new StringBuilder();
            FileInputStream inputStream = new FileInputStream(localResource.getPath());
            try {
                UnicodeBOMInputStream unicodeBOMInputStream = new UnicodeBOMInputStream(inputStream);
                // The BOM is detected before skipBOM is called, so the charset comes from the marker
                // while the marker bytes are kept out of the text.
                String encoding = (unicodeBOMInputStream.getBOM().getCharset() != null) ? unicodeBOMInputStream.getBOM().getCharset() : "UTF-8"; 
                
                unicodeBOMInputStream.skipBOM();
                Scanner scanner = new Scanner(unicodeBOMInputStream, encoding);
                try {
                    while (scanner.hasNextLine()){
                      sb.append(scanner.nextLine()).append("\r\n"); // Normalize line endings to CRLF
                    }
                }
                finally{
                    scanner.close();
                    unicodeBOMInputStream.close();
                }
            }
            finally{
                inputStream.close();
            }
            String fileString = sb.toString();
            
            localResource.setOutputBuffer(fileString);
            localResource.setStatus(DependencyStatus.RESOLVED);
        }
        catch(Exception e)
        {
            localResource.setStatus(DependencyStatus.ERROR);
            throw e;
        }
    }
    
    /**
     * Converts any / or \ character in the string to a period (.)  (e.g., "my\test\path" becomes "my.test.path")
     * @param str String to convert.
     * @return The converted string.
     */
    public static String convertSlashesToDots(String str)
    {
        return str.replace('\\', '.').replace('/', '.');
    }
    
    /**
     * Convert the supplied string to a Base64-encoded string.
     * @param str The string to convert to Base64.
     * @return A Base64-encoded string.
     */
    public static String convertToBase64String(String str)
    {
        int padding;
        String base64code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        String result = "";
        byte[] stringArray;
        
        try
        {
            stringArray = str.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            stringArray = str.getBytes();
        }

        // Zero-fills the input to a multiple of 3 bytes. For example, 4 bytes gives padding 2 and
        // 6 bytes total.
        padding = (3 - stringArray.length % 3) % 3;
        byte[] padded = new byte[stringArray.length + padding];
        System.arraycopy(stringArray, 0, padded, 0, stringArray.length);
        stringArray = padded;
        
        int j;
        for (int i = 0; i < stringArray.length; i += 3)
        {
            j = ((stringArray[i] & 0xff) << 16) +
                ((stringArray[i+1] & 0xff) << 8) +
                (stringArray[i+2] & 0xff);

            result = result
                + base64code.charAt((j >> 18) & 0x3f)
                + base64code.charAt((j >> 12) & 0x3f)
                + base64code.charAt((j >> 6) & 0x3f)
                + base64code.charAt(j & 0x3f);
        }
        // Each padding byte produced one surplus character, and these are swapped for '='. For
        // example, "ab" encodes to "YWI=".
        result = result.substring(0, result.length() - padding) + "==".substring(0, padding);
        
        return result;

    }
    
    /**
     * Generates dictionary JSON objects for the specified DictionaryDependencies.
     * @param dictionaryResources List of DictionaryDependency objects.
     * @return Map of dictionary info to merged dictionary JSON, one entry per dictionary name.
     * @throws Exception
     */
    public static Map<DictionaryInfo, JSONObject> generateDictionaries(Collection<DictionaryDependency> dictionaryResources) throws Exception
    {
        Map<DictionaryInfo, JSONObject> result = new LinkedHashMap<DictionaryInfo, JSONObject>();
        
        List<String> dictionaryNames = new ArrayList<String>();
        for(DictionaryDependency dd : dictionaryResources)
        {
            DictionaryInfo dictInfo = dd.getDictionaryInfo();
            // Names are collected in first-seen order, so the LinkedHashMap result keeps that
            // order.
            if(dictInfo.getDictionaryName() != null && !dictionaryNames.contains(dictInfo.getDictionaryName()))
                dictionaryNames.add(dictInfo.getDictionaryName());
        }
        
        for(String dictionaryName : dictionaryNames)
        {
            JSONObject jsonDictionary = null;
            DictionaryInfo dictInfo = null;
            
            for(DictionaryDependency dd : dictionaryResources)
            {   
                DictionaryInfo currDictInfo = dd.getDictionaryInfo();
                if(currDictInfo != null &&
                    currDictInfo.getDictionaryName() != null &&
                    currDictInfo.getDictionaryName().equals(dictionaryName))
                {
                    // The map key is the DictionaryInfo of the first dependency with that name,
                    // even if later ones differ.
                    if(dictInfo == null)
                        dictInfo = currDictInfo;
                    if(dd.getOutputBuffer() != null)
                    {
                        JSONObject dictDepJson = null;
                        try {
                          dictDepJson = new JSONObject(dd.getOutputBuffer());
                        }
                        catch(JSONException ex) {
                          String msg = String.format("The file at %s appears to contain invalid JSON. %s",
                            dd.getPath(), ex.getMessage());
                          throw new Exception(msg, ex);
                        }
                        
                        if(jsonDictionary == null)
                        {
                            // The first parsed object becomes the merge target, and later
                            // dependencies' keys are put into it.
                            jsonDictionary = dictDepJson;
                        }
                        else
                        {
                            Iterator<String> keysIter = dictDepJson.keys();
                            while( keysIter.hasNext() ){
                                String key = keysIter.next();
                                
                                if(jsonDictionary.has(key))
                                   Logger.logWarning(String.format("Warning: Overwriting previous value of '%s' property in dictionary named '%s'.", key, dictionaryName));
                                
                                jsonDictionary.put(key, dictDepJson.get(key));
                            }
                        }
                    }
                }
            }
            
            // If no dependency with this name had an output buffer, the value stored here is null.
            result.put(dictInfo, jsonDictionary);
        }
        
        return result;
    }
}
