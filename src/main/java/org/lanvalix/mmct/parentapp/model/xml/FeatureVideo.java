/*
 * Maps a spaceapi XML response into an action result plus the clouditem entries found under
 * itemlist/list. Simple XML hands the parsed entries to the annotated setter, and getList returns
 * them, or a fresh empty list when none were set. Message and result code are read through the
 * nested ActionResult, so the actionresult element has to be present in the parsed response.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "spaceapi", strict = false)
public class FeatureVideo implements ActionResult.OnActionResult {
    @Element(name = "actionresult")
    public ActionResult actionResult;
    private List<FeatureVideoItem> list;

    @ElementList(inline = true, required = false)
    @Path("itemlist/list")
    public List<FeatureVideoItem> getList() {
        // Returns the stored list itself, so changes by a caller stick; in the empty case each
        // call builds a new list and anything added to it is lost.
        if (list != null) {
            return list;
        }
        return new ArrayList<>();
    }

    @Override
    public String getMessage() {
        return actionResult.message;
    }

    @Override
    public String getResultCode() {
        return actionResult.resultCode;
    }

    @ElementList(inline = true, required = false)
    @Path("itemlist/list")
    public void setList(List<FeatureVideoItem> list) {
        // Copies the entries, so later changes to the parser's list do not reach this object.
        this.list = new ArrayList<>(list);
    }


    @Root(name = "clouditem", strict = false)
    public static class FeatureVideoItem {
        @Element
        public String id;
        @Element
        public String name;
        @Element(name = "count")
        public int count;
        @Element(name = "shootingdate")
        public String shootingDate;
        @Element(name = "thumbnailencodedurl", required = false)
        public String thumbnailEncodedUrl;
        @Element(name = "mediatype")
        public String mediaType;
        /**
         * Element and field names differ here: photocount fills photoViewCount and videocount
         * fills videoPlayCount.
         */
        @Element(name = "photocount")
        public int photoViewCount;
        @Element(name = "videocount")
        public int videoPlayCount;
        @Element(name = "description", required = false)
        public String description;
        @Element(name = "duration", required = false)
        public String duration;
    }
}
