/*
 * Parses a spaceapi response holding an action result and at most one clouditem with name, id,
 * extension, size and media type. The clouditem is optional, so getItem returns null when the
 * response lacks it. getMessage and getResultCode read the actionresult element, which must have
 * been parsed.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "spaceapi", strict = false)
public class ItemInfo implements ActionResult.OnActionResult {
    @Element(name = "actionresult")
    public ActionResult actionResult;
    private Item item;

    @Element(name = "clouditem", required = false)
    public Item getItem() {
        return item;
    }

    @Element(name = "clouditem", required = false)
    public void setItem(Item item) {
        this.item = item;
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
        @Element(name = "name")
        public String name;
        @Element(name = "id")
        public String id;
        @Element(name = "extension")
        public String extension;
        @Element(name = "filesize")
        public String filesize;
        @Element(name = "mediatype")
        public String mediatype;
    }
}
