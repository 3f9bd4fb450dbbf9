package com.valviren.essentialshtmlviewer.resourcecompiler;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files (not directories) whose name matches a wildcard pattern, ignoring case. "*" stands
 * for any run of characters (so "**" does too) and "?" for one character.
 */
public class WildCardFileFilter implements FileFilter
{
    private Pattern pattern;
    
    public WildCardFileFilter(String wildcard)
    {
        StringBuilder regex = new StringBuilder();
        for(char c : wildcard.toCharArray())
        {
            if(c == '*')
                regex.append(".*");
            else if(c == '?')
                regex.append(".");
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        // UNICODE_CASE extends case folding beyond ASCII.
        pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
    
    public boolean accept(File file)
    {
        // matches() needs the whole name to match, and only the name, not the path. "a?c*.JS"
        // accepts "Abc.min.js" but not "ac.js".
        return !file.isDirectory() && pattern.matcher(file.getName()).matches();
    }
}
