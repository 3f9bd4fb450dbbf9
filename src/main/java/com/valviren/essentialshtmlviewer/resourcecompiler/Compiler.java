package com.valviren.essentialshtmlviewer.resourcecompiler;

import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.Dependency;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DictionaryDependency;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DictionaryInfo;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.HeaderDependency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compiles one profile of a resource manifest: scripts, then text resources, then merged
 * dictionaries. Header files are only read into the context.
 */
public class Compiler
{
    private String basePath;
    private String manifestPath;
    private String profileName;
    private CompilerContext context = new CompilerContext();
    
    /**
     * @param basePath Absolute path that the manifest's paths are relative to.
     * @param manifestPath Absolute path of the resource manifest.
     * @param profileName Profile to compile.
     * @param optimize Whether the output will be optimized; the compiled text does not depend on it.
     */
    public Compiler(String basePath, String manifestPath, String profileName, boolean optimize)
    {
        this.basePath = basePath;
        this.manifestPath = manifestPath;
        this.profileName = profileName;
    }
    
    public CompilerContext getContext()
    {
        return context;
    }
    
    /**
     * Exits -2 if the manifest cannot be read or lacks the profile, and -3 if a listed file cannot
     * be read or a dictionary file is not valid JSON.
     * @return The compiled JavaScript.
     */
    public StringBuilder Compile()
    {
        // Starts as null only so the compiler accepts its use below; System.exit in the catch
        // never returns.
        JSONObject profile = null;
        try
        {
            Dependency manifest = new Dependency(manifestPath);
            ResourceUtil.readLocalFile(manifest);
            // Throws if "profiles" or the named profile is missing, which lands in the exit -2
            // branch.
            profile = new JSONObject(manifest.getOutputBuffer()).getJSONObject("profiles").getJSONObject(profileName);
        }
        catch(Exception e)
        {
            Logger.logError("Failed to read profile " + profileName + " from manifest at " + manifestPath + ": " + e.getMessage());
            System.exit(-2);
        }
        // A profile without a "library" key is not a library.
        context.library = profile.optBoolean("library", false);
        
        StringBuilder buffer = new StringBuilder();
        try
        {
            // Header files are read first but never appended to the buffer; they are only kept in
            // the context.
            for(String path : resolvePaths(profile.optJSONArray("headers")))
                context.getHeaderResources().add(read(new HeaderDependency(path)));
            
            for(String path : resolvePaths(profile.optJSONArray("scripts")))
                buffer.append(read(new Dependency(path)).getOutputBuffer());
            
            for(String path : resolvePaths(profile.optJSONArray("resources")))
            {
                // The resource name is the path below basePath with slashes turned to dots. The +1
                // drops the separator, so base/templates/main/View.html becomes
                // "templates.main.View.html". The path must start with basePath.
                String name = ResourceUtil.convertSlashesToDots(path.substring(basePath.length() + 1));
                String text = read(new Dependency(path)).getOutputBuffer();
                // Base64 holds no quotes or line breaks, so any file text fits inside the
                // JavaScript string literal.
                buffer.append(String.format("valviren.framework.registerResource(\"%s\", \"%s\");\r\n",
                    name, ResourceUtil.convertToBase64String(text)));
            }
            
            JSONArray dictionaries = profile.optJSONArray("dictionaries");
            for(int i = 0; dictionaries != null && i < dictionaries.length(); i++)
            {
                JSONObject dictionary = dictionaries.getJSONObject(i);
                // One DictionaryInfo per manifest entry, shared by every file that the entry's
                // path matches.
                DictionaryInfo info = new DictionaryInfo(dictionary.getString("name"));
                for(String path : ResourceUtil.resolvePath(basePath, dictionary.getString("path")))
                    context.getDictionaryResources().add(read(new DictionaryDependency(path, info)));
            }
            
            // Merging waits until every dictionary file has been read.
            Map<DictionaryInfo, JSONObject> merged = ResourceUtil.generateDictionaries(context.getDictionaryResources());
            for(Map.Entry<DictionaryInfo, JSONObject> dictionary : merged.entrySet())
            {
                buffer.append(String.format("valviren.framework.registerDictionary(\"%s\", %s);\r\n",
                    dictionary.getKey().getDictionaryName(), dictionary.getValue()));
            }
        }
        catch(Exception e)
        {
            Logger.logError("Failed to compile profile " + profileName + ": " + e.getMessage());
            e.printStackTrace(System.out);
            // Any failure ends the process, so a partly built buffer is never returned.
            System.exit(-3);
        }
        return buffer;
    }
    
    /**
     * Resolves each path of a manifest list, keeping the list's order.
     */
    private List<String> resolvePaths(JSONArray paths) throws IOException
    {
        List<String> resolvedPaths = new ArrayList<String>();
        // A missing list gives an empty result.
        for(int i = 0; paths != null && i < paths.length(); i++)
            resolvedPaths.addAll(ResourceUtil.resolvePath(basePath, paths.getString(i)));
        return resolvedPaths;
    }
    
    /**
     * Reads the dependency's file into its output buffer.
     */
    private static <T extends Dependency> T read(T dependency) throws Exception
    {
        // Returns its argument so that reading and adding to a list fit in one call.
        ResourceUtil.readLocalFile(dependency);
        return dependency;
    }
}
