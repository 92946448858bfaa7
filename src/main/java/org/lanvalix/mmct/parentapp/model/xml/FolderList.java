/*
 * Parses a spaceapi response into an action result and the folder entries under itemlist/list,
 * keeping only entries whose accessibility is P or B. The filter runs in setList as the parser
 * hands over the entries, so getList only ever returns kept entries, or a new empty list if
 * nothing was set.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "spaceapi", strict = false)
public class FolderList implements ActionResult.OnActionResult {

    @Element(name = "actionresult")
    public ActionResult actionResult;

    private List<Item> list;

    @ElementList(inline = true, required = false)
    @Path("itemlist/list")
    public List<Item> getList() {
        if (list != null) {
            return list;
        }
        return new ArrayList<>();
    }

    @ElementList(inline = true, required = false)
    @Path("itemlist/list")
    public void setList(List<Item> list) {
        // Builds a new list on each call, so a null argument leaves an empty list; for example,
        // entries with accessibility P, X and absent keep only the first.
        this.list = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // The null check comes first because accessibility is optional and calling equals
                // on an absent value would throw.
                if (list.get(i).accessibility != null
                        && (list.get(i).accessibility.equals("P")
                        || list.get(i).accessibility.equals("B"))) {
                    this.list.add(list.get(i));
                }
            }
        }
    }

    @Override
    public String getMessage() {
        return actionResult.message;
    }

    @Override
    public String getResultCode() {
        return actionResult.resultCode;
    }

    @Root(name = "clouditem", strict = false)
    public static class Item {
        @Element
        public String id;
        @Element
        public String name;
        @Element(name = "thumbnailencodedurl", required = false)
        public String thumbnailUrl;
        @Element(name = "mediatype")
        public String mediaType;
        @Element(name = "parentid")
        public String parentId;
        @Element(name = "logicalpath")
        public String logicalPath;
        @Element(required = false)
        public String accessibility;

    }
}
