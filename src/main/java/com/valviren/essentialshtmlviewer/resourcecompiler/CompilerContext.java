package com.valviren.essentialshtmlviewer.resourcecompiler;

import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DictionaryDependency;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.HeaderDependency;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Compiler found in a profile that the tool needs after compiling: whether it is a
 * library, its header files and its dictionary files.
 */
public class CompilerContext
{
    /**
     * Package-private so Compiler can set it. It is false unless the profile has "library": true.
     */
    boolean library = false;
    /**
     * Both lists are filled by Compiler in manifest order. The getters return the live lists, not
     * copies.
     */
    private List<HeaderDependency> headerResources = new ArrayList<HeaderDependency>();
    private List<DictionaryDependency> dictionaryResources = new ArrayList<DictionaryDependency>();
    
    public boolean isLibrary()
    {
        return library;
    }
    
    public List<HeaderDependency> getHeaderResources()
    {
        return headerResources;
    }
    
    public List<DictionaryDependency> getDictionaryResources()
    {
        return dictionaryResources;
    }
}
