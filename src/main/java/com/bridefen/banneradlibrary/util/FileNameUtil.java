/*
 * Maps a resource's URL, exactly as written in the script and escapes included, to one file name
 * in the ad's folder, so every thread of one URL writes to the same name.
 */
package com.bridefen.banneradlibrary.util;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Names for the resources of an ad. The url is taken as it stands in the ad's script, escapes
 * included, so it matches the keys of DownloadTask's maps.
 */
public class FileNameUtil {

    /**
     * The MD5 of the url in hex, followed by the url's extension (png, jpg, mp4) where it has
     * one: the same for every thread of one url, distinct for distinct urls, safe as a file name.
     */
    public static String toFileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // %032x pads the 128-bit digest to 32 hex digits, because BigInteger on its own drops
            // leading zeros.
            String name = String.format("%032x", new BigInteger(1, digest));
            int dot = url.lastIndexOf('.');
            // The extension is kept only when the last dot comes after the last slash, so
            // ".../a_2x2.png" keeps ".png" while ".../example.com/img" keeps none. This still
            // holds when the slashes are escaped as "\/".
            return dot > url.lastIndexOf('/') ? name + url.substring(dot) : name;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the script names the resource by once saved: the script lies in the same folder as
     * the downloaded files, so the bare file name loads them.
     */
    public static String toLocalFileName(String url) {
        // Returns the same name as toFileName, so the names written into the saved script match
        // the saved files.
        return toFileName(url);
    }
}
