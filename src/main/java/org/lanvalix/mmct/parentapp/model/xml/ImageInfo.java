/*
 * Parses a spaceapi response describing one photo: width, height, shooting date and a raw exif
 * text block come from metadataphoto, while path, user id, size and name come from clouditem.
 * Every element is optional, so any of these may be null. The EXIF fields below stay empty strings
 * until parseExif is called after parsing; it splits the exif text into key=value lines and copies
 * the recognised keys.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import android.text.TextUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "spaceapi", strict = false)
public class ImageInfo implements ActionResult.OnActionResult {

    @Element(name = "actionresult")
    public ActionResult actionResult;

    @Element(name = "width", required = false)
    @Path("metadataphoto")
    public String width;

    @Element(name = "height", required = false)
    @Path("metadataphoto")
    public String height;

    @Element(name = "logicalpath", required = false)
    @Path("clouditem")
    public String logicalpath;

    @Element(name = "userid", required = false)
    @Path("clouditem")
    public String userid;

    @Element(name = "filesize", required = false)
    @Path("clouditem")
    public String filesize;

    @Element(name = "name", required = false)
    @Path("clouditem")
    public String name;

    @Element(name = "shootingdate", required = false)
    @Path("metadataphoto")
    public String shootingDate;

    @Element(name = "exif", required = false)
    @Path("metadataphoto")
    public String exif;

    /**
     * These start as empty strings and keep that value when the exif text lacks the matching key
     * or parseExif is never called.
     */
    public String dateTimeOriginal = "";
    public String fNumber = "";
    public String focalLength = "";
    public String isoSpeedRatings = "";
    public String latitude = "";
    public String longitude = "";
    public String model = "";

    @Override
    public String getMessage() {
        return actionResult.message;
    }

    @Override
    public String getResultCode() {
        return actionResult.resultCode;
    }

    public void parseExif() {
        // Null or empty exif text leaves every field at its default.
        if (!TextUtils.isEmpty(exif)) {
            // Accepts both LF and CRLF line endings.
            String[] info = exif.split("\\r?\\n");
            for (String s : info) {
                // For "Model=X" this gives [Model, X]; a value that itself contains "=" is cut at
                // that sign, because only result[1] is kept, and a line without "=" gives one part
                // and is skipped.
                String[] result = s.split("=");
                if (result != null && result.length >= 2) {
                    // Keys match exactly and case-sensitively; if a key repeats, the later line
                    // overwrites the earlier value.
                    if (result[0].equals("Model")) {
                        model = result[1];
                    } else if (result[0].equals("F-Number")) {
                        fNumber = result[1];
                    } else if (result[0].equals("Focal Length")) {
                        focalLength = result[1];
                    } else if (result[0].equals("ISO Speed Ratings")) {
                        isoSpeedRatings = result[1];
                    } else if (result[0].equals("Date Time Original")) {
                        dateTimeOriginal = result[1];
                    }
                }
            }
        }
    }
}
