/*
 * Parses a spaceapi response carrying an action result and one optional clouditem, reusing
 * FolderList.Item; getItem returns null when the response has no clouditem, and no accessibility
 * filter applies.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "spaceapi", strict = false)
public class RootFolder implements ActionResult.OnActionResult {

    @Element(name = "actionresult")
    public ActionResult actionResult;
    private FolderList.Item mItem;

    @Element(name = "clouditem", required = false)
    public FolderList.Item getItem() {
        return mItem;
    }

    @Element(name = "clouditem", required = false)
    public void setItem(FolderList.Item mItem) {
        this.mItem = mItem;
    }

    @Override
    public String getMessage() {
        return actionResult.message;
    }

    @Override
    public String getResultCode() {
        return actionResult.resultCode;
    }
}
