package com.jalledor.golfgamealpha.utility;

import android.content.Context;
import android.os.Environment;

import com.jalledor.golfgamealpha.Course;
import com.jalledor.golfgamealpha.Tools;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads courses from KML assets, and writes copies of KML assets with all
 * coordinates shifted by fixed offsets.
 */
public class KmlShifter {

    /**
     * load a course from a KML asset
     * @param context used to reach the assets
     * @param kmlAssetName name/path of asset to load course from, relative to assets/
     * @return course read from the KML; its parser is null if the asset could not be opened
     */
    public static Course loadCourse(Context context, String kmlAssetName) {
        // If opening or parsing setup fails, the parser stays null and Course receives null.
        XmlPullParser parser = null;
        try {
          InputStream stream = context.getAssets().open(kmlAssetName);
          XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
          parser = factory.newPullParser();
          parser.setInput(stream, null);
          
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }          
        return new Course(parser);
    }
    
    /**
     * transcribe items into the target up to and including the next "<coordinates>" tag
     * @param is input KML stream
     * @param fos output file
     * @return true if a coordinates tag was found, false at end of input
     * @throws IOException 
     */
    public static boolean transcribeUntilCoords(InputStream is, FileOutputStream fos) 
            throws IOException {
        // context holds the longest prefix of "<coordinates>" matched so far. It is cleared as
        // soon as it stops being a prefix.
        String context = "";
        byte[] theBytes = new byte[1];
        while (true) {
            int b = is.read();
            if (b < 0) { //oh-oh
                return false;
            } 
            //not EOF yet
            fos.write(b);
            theBytes[0] = (byte) b;
            context += new String(theBytes);
            if ("<coordinates>".equals(context)) {
                break;
            }
            if (!"<coordinates>".startsWith(context)) {
                context = "";
            }
        }
        return true;
    }
    
    /**
     * transcribe the coordinate tuples to fos, adding ew_m to each longitude and
     * ns_m to each latitude, up to and including the '<' that ends the coordinates
     */
    public static void transcribeCoords(InputStream is, FileOutputStream fos, double ns_m, double ew_m) 
            throws IOException {
        char b;
        
        while (true) {
            b = read(is);
            if (b == '<') { //end of the coordinates
                fos.write(b);
                break;
            }
            //transcribe until the first character of the number starts up
            String context = ""+b;
            // Separators such as spaces and newlines are copied through unchanged until a number
            // starts.
            while (!"-0123456789.Ee".contains(context)) { 
                //copy the separators through
                fos.write(b);
                if (b == '<') { //end of the coordinates, after separators that followed the last tuple
                    return;
                }
                b = read(is);
                context = ""+b;
            }
            //got first digit to include
            String extantFirstNum = "";
            // KML tuples are lon,lat,elevation, so the first field is longitude and the second is
            // latitude. Each field ends at a comma.
            while (b != ',') {
                extantFirstNum += b;
                b = read(is);
            }
            b = read(is);
            String extantNorthCoord = "";
            // Ends at the comma before the elevation, or at the separator of a tuple that has none.
            while ("-0123456789.Ee".contains(""+b)) {
                extantNorthCoord += b;
                b = read(is);
            }
            if (b == ',') {
                b = read(is);
            }
            context = ""+b;
            String extantElevation = "";
            //transcribe until the end--expect to have caught the first digit
            while ("-0123456789.Ee".contains(context)) {
                extantElevation += context;
                b = read(is);
                context = ""+b;
            }
            double ew = Double.parseDouble(extantFirstNum);
            double ns = Double.parseDouble(extantNorthCoord);
            // The offsets are added directly to the parsed latitude and longitude values, with no
            // unit conversion here.
            ns += ns_m;
            ew += ew_m;
            // The output uses Double's string form, so its digit count may differ from the input.
            String newToWriteOut = new String(ew+","+ns+(extantElevation.isEmpty() ? "" : ","+extantElevation));
            fos.write(newToWriteOut.getBytes());
            //don't forget to write the intervening syntax
            fos.write(b);
            // A '<' right after a tuple closes the coordinates block.
            if (b == '<') {
                break;
            }
        }
    }
    
    /** the next character of the KML; input that ends inside the coordinates is an error */
    private static char read(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new EOFException("KML ended inside a coordinates block");
        }
        return (char) b;
    }
    
    public static void shift(Context context, String kmlAssetNameLoad, String kmlWriteNameSave, 
            double ns_m, double ew_m) {
        try {
            InputStream is = context.getAssets().open(kmlAssetNameLoad);
            // The copy is written to the external storage root, not back into the assets.
            File extStor = Environment.getExternalStorageDirectory();
            Tools.logD("External file system root: "+extStor);
            File fout = new File(extStor.getAbsolutePath(), kmlWriteNameSave);
            FileOutputStream fos = new FileOutputStream(fout);
            // Tag transcription and coordinate rewriting alternate until no further
            // "<coordinates>" tag is found.
            while (true) {
                boolean coordsStillToCome = transcribeUntilCoords(is, fos);
                if (!coordsStillToCome) {
                    break;
                }
                transcribeCoords(is, fos, ns_m, ew_m);
            }
            fos.close();
            is.close();
            Tools.logD("successfully wrote '"+fout.getAbsolutePath()+"'");
        } catch (Exception e) {
            Tools.logD(e.toString());
        }
    }
    
}
