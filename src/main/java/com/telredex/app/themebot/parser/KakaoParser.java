/*
 * Reads and rewrites values in an unpacked Android app resource tree: the manifest's package,
 * versionName and versionCode attributes, named entries in res/values/strings.xml and colors.xml,
 * and the android:color of items in res/color selector files. Each public wrapper appends a fixed
 * relative path to the given root directory and hands the result to a generic helper. Every getter
 * parses the whole file into a DOM and returns null when the file is missing or any step throws.
 * Every setter parses, edits the DOM in memory, then overwrites the file through saveXml,
 * returning true only if that whole sequence finished without an exception. Nothing is cached
 * between calls, so each call re-reads the file from disk.
 */
package com.telredex.app.themebot.parser;

import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KakaoParser {
    /**
     * These relative paths are appended directly to the caller's root, so a root of /data/theme
     * gives /data/theme/AndroidManifest.xml, while a root ending in a slash yields a doubled
     * separator.
     */
    public static final String PATH_MANIFEST = "/AndroidManifest.xml";
    public static final String PATH_STRINGS = "/res/values/strings.xml";
    public static final String PATH_COLORS = "/res/values/colors.xml"; 

    
    // App PackageName
    public static String getPackageName(String path)
    {
        String packageName = null;
        
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_MANIFEST);
                
        File file = new File(sb.toString());
        
        // A missing manifest returns null at once, without attempting to parse.
        if(!file.exists())
        {
            return packageName;
        }

        // Any failure falls into the empty catch and leaves packageName null. That includes a
        // document with no manifest element, where item(0) is null and getAttributes throws.
        try {
            FileInputStream fis     = new FileInputStream(file);
            // A default DocumentBuilderFactory is not namespace aware, so attributes here and
            // below are matched by their literal qualified names as written in the file, such as
            // android:versionName.
            DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db      = dmf.newDocumentBuilder();
            Document document       = db.parse(fis);

            NodeList nodes          = document.getElementsByTagName("manifest");
            Node node               = nodes.item(0);
            NamedNodeMap nodeMap    = node.getAttributes();

            Node packageNode        = nodeMap.getNamedItem("package");
        
            // A manifest without a package attribute also yields null, which callers cannot tell
            // apart from a missing file.
            if(packageNode != null)
                packageName     = packageNode.getTextContent();
        }
        catch( Exception e ) 
        {
        }

        return packageName;
    }

    /**
     * Replaces the package attribute of the first manifest element and rewrites the whole
     * manifest. It returns false for a missing file or any exception. It returns true once parse
     * and save succeed, even if there was no package attribute to change.
     */
    public static boolean setPackageName( String path, String packageName )
    {
        boolean bResult = false;
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_MANIFEST);
        
        File file = new File(sb.toString());
        
        if(file.exists())
        {
            try {
                FileInputStream fis     = new FileInputStream(file);
                DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db      = dmf.newDocumentBuilder();
                Document document       = db.parse(fis);
                // The input stream is closed here, before saveXml overwrites the same file.
                fis.close();

                NodeList nodes          = document.getElementsByTagName("manifest");
                Node node               = nodes.item( 0 );
                NamedNodeMap nodeMap    = node.getAttributes();
                Node androidNode        = nodeMap.getNamedItem("xmlns:android");
                Node packageNode        = nodeMap.getNamedItem("package");
                String value = null;

                if ( androidNode != null )
                {
                    value = androidNode.getTextContent();
                    androidNode.setTextContent( value );
                }
        
                // When the attribute is absent nothing is added, so the new package name is not
                // stored anywhere.
                if ( packageNode != null )
                {                                                                       
                    packageNode.setTextContent( packageName );
                }
    
                // The file is saved even when nothing changed, so re-serialization can still alter
                // its formatting.
                saveXml( file, document );
                bResult = true;
            }
            catch( Exception e ) 
            {
            }
        }
        return bResult;
    }
    
    /**
     * Returns the literal text of android:versionName on the manifest element. It returns null
     * when the file, element or attribute is absent or parsing fails. The lookup only matches if
     * the attribute is written with the android prefix.
     */
    public static String getVersionName( String path )
    {
        String version = null;
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_MANIFEST);
        
        File file = new File(sb.toString());
        
        if(!file.exists())
        {
            // Only this branch logs; parse failures further down are silent.
            Log.d("tag","file not exist");
            return version;
        }

        try {
            FileInputStream fis     = new FileInputStream(file);
            DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db      = dmf.newDocumentBuilder();
            Document document       = db.parse(fis);

            NodeList nodes          = document.getElementsByTagName("manifest");
            Node node               = nodes.item(0);
            NamedNodeMap nodeMap    = node.getAttributes();

            Node nameNode           = nodeMap.getNamedItem("android:versionName");
        
            if(nameNode != null)
                version             = nameNode.getTextContent();
        }
        catch( Exception e ) 
        {
        }
    
        return version;
    }
    
    /**
     * Runs the same parse, edit and save sequence as setPackageName, applied to
     * android:versionName. The version string is stored verbatim without validation.
     */
    public static boolean setVersionName( String path, String version ) 
    {
        boolean bResult = false;
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_MANIFEST);
        
        File file = new File(sb.toString());
        
        if(file.exists())
        {
            try {
                FileInputStream fis     = new FileInputStream(file);
                DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db      = dmf.newDocumentBuilder();
                Document document       = db.parse(fis);
                fis.close();

                NodeList nodes          = document.getElementsByTagName("manifest");
                Node node               = nodes.item( 0 );
                NamedNodeMap nodeMap    = node.getAttributes();
                Node androidNode        = nodeMap.getNamedItem("xmlns:android");
                Node versionNode        = nodeMap.getNamedItem("android:versionName");
                String value = null;

                if ( androidNode != null )
                {
                    value = androidNode.getTextContent();
                    androidNode.setTextContent( value );
                }
        
                if ( versionNode != null )
                {                                                                       
                    versionNode.setTextContent( version );
                }
    
                saveXml( file, document );
                bResult = true;
            }
            catch( Exception e ) 
            {
            }
        }
        return bResult;
    }
    
    /**
     * Returns versionCode as raw text, for example "12", rather than an int, so callers must parse
     * it themselves and handle null.
     */
    public static String getVersionCode( String path )
    {
        String version = null;
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_MANIFEST);
        
        File file = new File(sb.toString());
        
        if(!file.exists())
        {
            Log.d("tag","file not exist");
            return version;
        }

        try {
            FileInputStream fis     = new FileInputStream(file);
            DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db      = dmf.newDocumentBuilder();
            Document document       = db.parse(fis);

            NodeList nodes          = document.getElementsByTagName("manifest");
            Node node               = nodes.item(0);
            NamedNodeMap nodeMap    = node.getAttributes();

            Node versionNode        = nodeMap.getNamedItem("android:versionCode");
        
            if(versionNode != null)
            {
                version             = versionNode.getTextContent();
            }
        }
        catch( Exception e ) 
        {
        }
    
        return version;
    }
    
    
    /**
     * Takes the code as a string and writes it verbatim. A non-numeric value such as "1.0" is
     * stored as is, since nothing here checks it.
     */
    public static boolean setVersionCode( String path, String version ) 
    {
        boolean bResult = false;
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_MANIFEST);
        
        File file = new File(sb.toString());
        
        if(file.exists())
        {
            try {
                FileInputStream fis     = new FileInputStream(file);
                DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db      = dmf.newDocumentBuilder();
                Document document       = db.parse(fis);
                fis.close();

                NodeList nodes          = document.getElementsByTagName("manifest");
                Node node               = nodes.item( 0 );
                NamedNodeMap nodeMap    = node.getAttributes();
                Node androidNode        = nodeMap.getNamedItem("xmlns:android");
                Node versionNode        = nodeMap.getNamedItem("android:versionCode");
                String value = null;

                if ( androidNode != null )
                {
                    value = androidNode.getTextContent();
                    androidNode.setTextContent( value );
                }
        
                if ( versionNode != null )
                {                                                                       
                    versionNode.setTextContent( version );
                }
    
                saveXml( file, document );
                bResult = true;
            }
            catch( Exception e ) 
            {
            }
        }
        return bResult;
    }

    //String ( /res/values/strings.xml )
    public static String getAppName( String path )
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_STRINGS);

        // Looks up the string entry named app_name, giving null if either the file or the entry is
        // absent.
        return getStringFromStrings(sb.toString(),"app_name" );
    }

    public static boolean setAppName( String path, String appName ) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_STRINGS);
                
        // Returns true even when no app_name entry exists, because setStringFromString saves
        // whether or not a name matched.
        return setStringFromString(sb.toString(),"app_name", appName );
    }
    
    public static String getAppTitle( String path )
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_STRINGS);

        // Same lookup as getAppName but for the entry named theme_title.
        return getStringFromStrings(sb.toString(),"theme_title" );
    }
    
    public static boolean setAppTitle( String path, String appTitle ) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_STRINGS);
                
        return setStringFromString(sb.toString(),"theme_title", appTitle );
    }

    // color ( /res/values/colors.xml )
    public static int getColorCode(String path, String colorName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_COLORS);

        // A null result here, from a missing file or color name, becomes 0, which is fully
        // transparent black, inside stringToColorCode.
        String colorCode = getStringFromColors(sb.toString(),colorName );
        
        // Non-hex characters make Integer.parseInt throw NumberFormatException, which is not
        // caught on this path and reaches the caller.
        return stringToColorCode(colorCode);
    }
    
    public static boolean setColorCode( String path, String colorName, String colorCode ) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(PATH_COLORS);
                
        // colorCode is written into the matching color entry exactly as given, with no format
        // check.
        return setStringFromColors(sb.toString(),colorName, colorCode );
    }
    
    // color ( /res/color/****.xml )
    public static String getColorStringFromFile( String path, String file )
        {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        // file is a name relative to res/color, so a root of /data/theme and file button.xml give
        // /data/theme/res/color/button.xml.
        sb.append("/res/color/");
        sb.append(file);
            
        // Yields the android:color of the first item in that selector that has one, or null.
        return getStringFromColorFile(sb.toString(), file);
        }
        
    public static boolean setColorStringFromFile( String path, String file, String colorCode ) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append("/res/color/");
        sb.append(file);
                        
        // Every item in the selector receives the same color, so any per-state colors collapse
        // into one value.
        return setStringFromColorFile(sb.toString(),colorCode );
    }
    /**
     * Converts #AARRGGBB or #RRGGBB text to an Android packed ARGB int, with null mapping to 0
     * (transparent black). Every '#' is stripped first, and the remaining length picks the branch.
     * Any other length, such as three-digit FFF, skips both branches and returns -1, which as a
     * packed color is 0xFFFFFFFF, opaque white.
     */
    private static int stringToColorCode( String colorCode )
    {
        if( colorCode == null )
        {   
            return Color.argb(0x00, 0, 0, 0);
        }
        else
        {   
            // #FFFFFFFF
            // #FFFFFF
            colorCode = colorCode.replace("#", "");
            int nColor = -1;
        
            // For example, 80FF0000 gives alpha 0x80 = 128, red 255, green 0 and blue 0, so argb
            // returns 0x80FF0000.
            if (colorCode.length() == 8) {
                String alpha    = colorCode.substring(0, 2);
                String red      = colorCode.substring(2, 4);
                String green    = colorCode.substring(4, 6);
                String blue     = colorCode.substring(6, 8);
            
                int alphaInteger = Integer.parseInt(alpha, 16);
                int redInteger = Integer.parseInt(red, 16);
                int greenInteger = Integer.parseInt(green, 16);
                int blueInteger = Integer.parseInt(blue, 16);
                
                nColor = Color.argb(alphaInteger, redInteger, greenInteger, blueInteger);
            }
            else if( colorCode.length() == 6 )
            {
                String red = colorCode.substring(0, 2);
                String green = colorCode.substring(2, 4);
                String blue = colorCode.substring(4, 6);

                // Six digits carry no alpha, so it is fixed at fully opaque; 123456 becomes
                // 0xFF123456.
                int alphaInteger = 0xFF;
                int redInteger = Integer.parseInt(red, 16);
                int greenInteger = Integer.parseInt(green, 16);
                int blueInteger = Integer.parseInt(blue, 16);
                
                nColor = Color.argb(alphaInteger, redInteger, greenInteger, blueInteger);                                          
            }
            return nColor;
        }
    }
    
    /**
     * Reads a selector file's first item color and converts it by the same rules as
     * stringToColorCode: null gives 0, eight or six hex digits give a packed int, and any other
     * length gives -1. The conversion is repeated inline rather than shared, so a change to one
     * copy has to be made in both to keep results equal.
     */
    public static int getColorFromFile( String path, String file )
    {
        String colorCode = getColorStringFromFile(path, file);
        if(colorCode == null)
            return Color.argb(0x00, 0, 0, 0);
        else
        {
            // #FFFFFFFF
            // #FFFFFF
            colorCode = colorCode.replace("#", "");
            int nColor = -1;
            
            if (colorCode.length() == 8) {
                String alpha    = colorCode.substring(0, 2);
                String red      = colorCode.substring(2, 4);
                String green    = colorCode.substring(4, 6);
                String blue     = colorCode.substring(6, 8);
                
                int alphaInteger = Integer.parseInt(alpha, 16);
                int redInteger = Integer.parseInt(red, 16);
                int greenInteger = Integer.parseInt(green, 16);
                int blueInteger = Integer.parseInt(blue, 16);
                
                nColor = Color.argb(alphaInteger, redInteger, greenInteger, blueInteger);
            }
            else if( colorCode.length() == 6 )
            {
                String red = colorCode.substring(0, 2);
                String green = colorCode.substring(2, 4);
                String blue = colorCode.substring(4, 6);

                int alphaInteger = 0xFF;
                int redInteger = Integer.parseInt(red, 16);
                int greenInteger = Integer.parseInt(green, 16);
                int blueInteger = Integer.parseInt(blue, 16);
                
                nColor = Color.argb(alphaInteger, redInteger, greenInteger, blueInteger);                                          
            }
            return nColor;
        }
    }
        
    // Get String from file
    public static String getStringFromStrings( String file, String strName )
    {
        String result   = null;
        
        File fileName = new File(file.toString());
        
        if(!fileName.exists())
        {
            Log.d("tag","file not exist");
            return result;
        }    
            
        try {   
            FileInputStream fis     = new FileInputStream(fileName);
            DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db      = dmf.newDocumentBuilder();
            Document document       = db.parse(fis);

            NodeList nodes              = document.getElementsByTagName("resources");
            Node node                       = nodes.item( 0 );
                
            // getChildNodes also returns whitespace text nodes. Their node name is #text, so the
            // name check below skips them.
            NodeList nodeList   = node.getChildNodes();

            // Only direct children of the first resources element are scanned, and the first
            // string whose name attribute equals strName wins. A null strName throws inside the
            // loop and ends in the catch with a null result.
            for ( int i = 0; i < nodeList.getLength(); i++ )
            {
                node = nodeList.item(i);
                    
                String name = node.getNodeName();
                if ( "string".equals( name ) )
                {
                    Node attrNode       = node.getAttributes().getNamedItem("name");

                    if ( attrNode != null )
                    {
                        String nodeName         = attrNode.getTextContent();
                        
                        if ( strName.equals( nodeName ) == true )
                        {
                            // getTextContent concatenates all descendant text, so inline markup
                            // inside the value, such as b tags, is flattened into plain text.
                            result      = node.getTextContent();
                            break;
                        }
                    }
                }
            }
        
        } catch( Exception e ) 
        {
        }
        
        return result;
    }
    
    /**
     * Sets the text of every direct string child of resources whose name matches. Unlike the
     * getter it does not stop at the first match, so duplicate names all receive str. It returns
     * true after a successful save whether or not any entry matched.
     */
    public static boolean setStringFromString( String file, String strName, String str )
    {
        boolean bResult = false;
        
        File fileName = new File(file.toString());
        
        if(fileName.exists())
        {   
            try { 
                FileInputStream fis         = new FileInputStream(fileName);
                DocumentBuilderFactory dmf  = DocumentBuilderFactory.newInstance();
                DocumentBuilder db          = dmf.newDocumentBuilder();
                Document document           = db.parse(fis);
                // The stream is closed before the same file is overwritten by saveXml.
                fis.close();

                NodeList nodes      = document.getElementsByTagName("resources");
                Node node               = nodes.item( 0 );
    
                NodeList nodeList   = node.getChildNodes();

                for ( int i = 0; i < nodeList.getLength(); i++ )
                {
                    node = nodeList.item(i);
                                        
                    if ( "string".equals( node.getNodeName() ) )
                    {
                        Node attrNode       = node.getAttributes().getNamedItem("name");
                        if ( attrNode != null )
                        {
                            String nodeName         = attrNode.getTextContent();
                        
                            if ( strName.equals( nodeName ) == true )
                            {                           
                                // setTextContent replaces any child markup in the entry with a
                                // single text node holding str.
                                node.setTextContent( str );
                            }
                        }
                    }
                }

                saveXml( fileName, document );
                bResult = true;
            
            } catch( Exception e ) 
            {
            }   
            
        }
    
        return bResult;
    }
    
    /**
     * Performs the same scan as getStringFromStrings, but over color elements. The raw, untrimmed
     * text is returned, so whitespace inside the element changes the length that stringToColorCode
     * checks, and the result falls to -1.
     */
    public static String getStringFromColors( String file, String strName )
    {
        String result   = null;
        
        File fileName = new File(file.toString());
            
        if(fileName.exists())
        {                                           
            try {                                                   
                FileInputStream fis     = new FileInputStream(fileName);
                DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db      = dmf.newDocumentBuilder();
                Document document       = db.parse(fis);

                NodeList nodes          = document.getElementsByTagName("resources");
                Node node               = nodes.item( 0 );
            
                NodeList nodeList   = node.getChildNodes();

                for ( int i = 0; i < nodeList.getLength(); i++ )
                {
                    node = nodeList.item(i);
                    
                    String name = node.getNodeName();

                    if ( "color".equals( name ) )
                    {
                        Node attrNode       = node.getAttributes().getNamedItem("name");

                        if ( attrNode != null )
                        {
                            String nodeName         = attrNode.getTextContent();
                            
                            // The first color with a matching name attribute ends the search;
                            // later duplicates are ignored.
                            if ( strName.equals( nodeName ) == true )
                            {
                                result      = node.getTextContent();
                                break;
                            }
                        }
                    }
                }
            } catch( Exception e ) 
            {
            }
        }
    
        return result;
    }
    
    /**
     * Overwrites every matching color entry, not just the first. It returns true once the file is
     * saved, even when no entry had that name.
     */
    public static boolean setStringFromColors( String file, String strName, String str )
    {
        boolean bResult = false;
        
        File fileName = new File(file.toString());
            
        if(fileName.exists())
        {
            try {                                                       
                FileInputStream fis     = new FileInputStream(fileName);
                DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db      = dmf.newDocumentBuilder();
                Document document       = db.parse(fis);
                fis.close();

                NodeList nodes      = document.getElementsByTagName("resources");
                Node node               = nodes.item( 0 );
                
                NodeList nodeList   = node.getChildNodes();

                for ( int i = 0; i < nodeList.getLength(); i++ )
                {
                    node = nodeList.item(i);
                                            
                    if ( "color".equals( node.getNodeName() ) )
                    {
                        Node attrNode       = node.getAttributes().getNamedItem("name");
                    
                        if ( attrNode != null )
                        {
                            String nodeName         = attrNode.getTextContent();
                            
                            if ( strName.equals( nodeName ) == true )
                            {                                       
                                node.setTextContent( str );
                            }
                        }
                    }
                }
    
                saveXml( fileName, document );
                bResult = true;
                
            } catch( Exception e ) 
            {
            }
        }
        
        return bResult;
    }
    
    /**
     * Takes the first selector element in the file and returns the android:color attribute of its
     * first direct item child that has one. Items without that attribute are passed over.
     */
    public static String getStringFromColorFile( String file, String filename )
        {
        String result   = null;
        
        File fileName = new File(file.toString());
        
        if(fileName.exists())
            {
            try {   
                FileInputStream fis     = new FileInputStream(fileName);
                DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db      = dmf.newDocumentBuilder();
                Document document       = db.parse(fis);

                NodeList nodes              = document.getElementsByTagName("selector");
                Node node                       = nodes.item( 0 );
                
                NodeList nodeList   = node.getChildNodes();

                for ( int i = 0; i < nodeList.getLength(); i++ )
                {
                    node = nodeList.item(i);
                    
                    String name = node.getNodeName();
                    if ( "item".equals( name ) )
                    {
                        Node attrNode       = node.getAttributes().getNamedItem("android:color");

                        if ( attrNode != null )
                        {
                            result         = attrNode.getTextContent();
                            // Returning inside the try stops at the first colored item; later
                            // items, which may be for other states, are not read.
                            return result;
                        }
                    }
                }
            } catch( Exception e ) 
            {
            }
        }
    
        return result;
    }
    
    /**
     * Writes str into the android:color attribute of every direct item child of the first
     * selector. Items lacking the attribute are left unchanged, and no attribute is created for
     * them.
     */
    public static boolean setStringFromColorFile( String file, String str )
    {
        boolean bResult = false;
        File fileName = new File(file.toString());
        if(fileName.exists())
            {
            try {                                                       
                FileInputStream fis     = new FileInputStream(fileName);
                DocumentBuilderFactory dmf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db      = dmf.newDocumentBuilder();
                Document document       = db.parse(fis);
                // The stream is closed here so that the read is complete before saveXml writes
                // over the same file.
                fis.close();

                NodeList nodes      = document.getElementsByTagName("selector");
                Node node               = nodes.item( 0 );
                
                NodeList nodeList   = node.getChildNodes();

                for ( int i = 0; i < nodeList.getLength(); i++ )
                {
                    node = nodeList.item(i);
                                            
                    if ( "item".equals( node.getNodeName() ) )
                    {
                        Node attrNode   = node.getAttributes().getNamedItem("android:color");

                        if ( attrNode != null )
                        {
                            attrNode.setTextContent( str );
                        }
                    }
                }
    
                // The file is saved even when no item carried android:color, and the method still
                // reports true.
                saveXml( fileName, document );
                bResult = true;
                
            } catch( Exception e ) 
            {
            }
        }
        return bResult;
    }
    
    /**
     * Writes the whole DOM back over the file with a default identity Transformer. The output is a
     * fresh serialization, so the original formatting and the XML declaration may differ. Failures
     * are passed back to the caller.
     */
    public static void saveXml( File fileName, Document document ) throws Exception
    {
            TransformerFactory factory  = TransformerFactory.newInstance();
            Transformer transformer     = factory.newTransformer();
            DOMSource source            = new DOMSource( document );
            StreamResult result         = new StreamResult( fileName );
            // Any transform error propagates to the calling setter, whose catch turns it into a
            // false result.
            transformer.transform(source, result);
    }
    
}
