package com.valviren.essentialshtmlviewer.resourcecompiler.dependencies;

/**
 * Names the dictionary that a DictionaryDependency belongs to.
 */
public class DictionaryInfo
{
    private String dictionaryName;
    
    public DictionaryInfo(String dictionaryName)
    {
        // The name is passed to registerDictionary and, in export, names the written file.
        this.dictionaryName = dictionaryName;
    }
    
    public String getDictionaryName()
    {
        return dictionaryName;
    }
}
