/*
 * Calls ResourceUtil and WildCardFileFilter directly, with no child process, checking base64
 * padding, decoding chosen by byte order mark with CRLF line endings, and wildcard matching that
 * accepts only files.
 */
package com.valviren.essentialshtmlviewer.resourcecompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.Dependency;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the compile jobs rest on.
 */
public class ResourceUtilTest
{
    @TempDir
    File dir;
    
    @Test
    public void base64PadsOneAndTwoByteRemainders()
    {
        // One or two leftover bytes of a three-byte group produce two or one padding characters.
        assertEquals("YQ==", ResourceUtil.convertToBase64String("a"));
        assertEquals("YWI=", ResourceUtil.convertToBase64String("ab"));
        assertEquals("YWJj", ResourceUtil.convertToBase64String("abc"));
    }
    
    @Test
    public void readLocalFileDecodesUtf16ByItsBom() throws Exception
    {
        File file = new File(dir, "utf16.txt");
        // Starts with the UTF_16_LE marker from UnicodeBOMInputStream; the expected text shows the
        // marker dropped, LF turned into CRLF and a CRLF added after the last line.
        Files.write(file.toPath(), new byte[] {(byte)0xFF, (byte)0xFE, 'h', 0, (byte)0xE9, 0, '\n', 0, 'x', 0});
        Dependency dependency = new Dependency(file.getPath());
        
        ResourceUtil.readLocalFile(dependency);
        
        assertEquals("h\u00E9\r\nx\r\n", dependency.getOutputBuffer());
    }
    
    @Test
    public void wildCardFilterMatchesFilesOnly() throws Exception
    {
        // ? needs exactly one character, so ac.js fails, and .JS still matches .js because case is
        // ignored.
        WildCardFileFilter filter = new WildCardFileFilter("a?c*.JS");
        File match = new File(dir, "Abc.min.js");
        File tooShort = new File(dir, "ac.js");
        // The name matches the pattern, so only the directory check rejects it.
        File directory = new File(dir, "abc.js");
        Files.write(match.toPath(), new byte[0]);
        Files.write(tooShort.toPath(), new byte[0]);
        directory.mkdir();
        
        assertTrue(filter.accept(match));
        assertFalse(filter.accept(tooShort));
        assertFalse(filter.accept(directory));
    }
}
